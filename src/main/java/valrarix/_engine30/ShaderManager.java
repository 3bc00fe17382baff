/*
 * Caches shader programs by key, building one from two raw-resource sources the first time its key
 * is asked for; unload deletes them all and empties the cache, so later requests build them again.
 */
package valrarix._engine30;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Scanner;

/**
 * Keeps linked programs by key; their sources are raw resources named by the caller.
 */
public class ShaderManager {

	final HashMap<String, ShaderProgram> programs = new HashMap<String, ShaderProgram>();

	// A key already in use keeps its program
	public synchronized ShaderProgram createProgram(String key, String vertexRawName, String fragmentRawName) {
		ShaderProgram program = programs.get(key);
		if (program == null) {
			SysLog.writeV("ShaderManager creating " + key);
			// A program that fails to compile or link is only logged by ShaderProgram, so it is
			// still cached under this key.
			program = new ShaderProgram(readSource(vertexRawName), readSource(fragmentRawName));
			programs.put(key, program);
		}
		return program;
	}

	public synchronized ShaderProgram getProgram(String key) {
		return programs.get(key);
	}

	synchronized void unload() {
		for (ShaderProgram program : programs.values())
			program.delete();
		programs.clear();
	}

	private static String readSource(String rawName) {
		InputStream is = AppContext.openResourceRaw(rawName);
		try {
			// \A matches only the start of input, so next() returns the whole source as one token,
			// and an empty resource gives an empty string.
			Scanner scanner = new Scanner(is, "UTF-8").useDelimiter("\\A");
			return scanner.hasNext() ? scanner.next() : "";
		} finally {
			try {
				is.close();
			} catch (IOException e) {
			}
		}
	}
}
