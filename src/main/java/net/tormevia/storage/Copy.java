/*
 * Post handler that copies one storage file to another, refusing any name that resolves outside
 * the storage folder or to the folder itself; commit does nothing.
 */
package net.tormevia.storage;

import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;

import net.tormevia.servers.model.Post;
import net.tormevia.utils.Utils;

public class Copy extends Post {
	public static final String STORAGE_DIR = "storage";
	
	@Override
	public void run() {
		String from = getString("from");
		String to = getString("to");
		
		if (!isInStorage(from) || !isInStorage(to)) {
			return;
		}
		
		Utils.copyFile(STORAGE_DIR + "/" + from, STORAGE_DIR + "/" + to);
		
	}
	
	private static boolean isInStorage(String name) {
		try {
			Path base = Paths.get(STORAGE_DIR).toAbsolutePath().normalize();
			Path target = Paths.get(STORAGE_DIR + "/" + name).toAbsolutePath().normalize();
			// Normalizing folds ".." steps, so a name like "a/../../x" resolves beside the storage
			// folder and fails startsWith; an empty name resolves to the folder itself and is
			// refused.
			return target.startsWith(base) && !target.equals(base);
		} catch (InvalidPathException e) {
			return false;
		}
	}
	
	@Override
	public void commit() {}
	
}
