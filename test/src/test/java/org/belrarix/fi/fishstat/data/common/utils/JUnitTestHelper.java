package org.belrarix.fi.fishstat.data.common.utils;

import java.io.File;

import org.belrarix.fi.fishstat.data.common.Workspace;

/**
 * Activates the test workspace, src/test/resources/workspace.
 */
public class JUnitTestHelper {

	public static void setTestActiveWorkspace() throws Exception {
		setTestActiveWorkspace(true);
	}

	/**
	 * With reload, the test workspace is loaded anew even when one is active; without, an active
	 * one is kept.
	 */
	public static void setTestActiveWorkspace(boolean reload) throws Exception {
		if (reload || Workspace.getActive() == null) {
			Workspace.setActive(new Workspace(new File("src/test/resources/workspace")));
		}
	}
}
