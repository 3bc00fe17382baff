/*
 * Keeps each loaded Mesh in a map keyed by name, so a name is built at most once and later
 * requests get the same object. Loading reads a raw resource, or else an asset with the model
 * extension, and builds a Mesh from the resulting Mesh.Data. A read failure is replaced by a
 * one-triangle placeholder stored under the requested name. getMeshByName remembers its last
 * lookup and loads on a miss.
 */
package valrarix._engine30;

import android.content.res.Resources;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

public class MeshManager {

	// SETTINGS
	// ========

	private static final String MODEL_EXTENSION = ".model";

	// VARIABLES
	// =========
	private HashMap<String, Mesh> meshList;

	// optimization
	private String lastName;
	/**
	 * Paired with lastName; unload clears both so a released mesh is never handed back from here.
	 */
	private Mesh lastMesh;

	// CONSTRUCTOR
	// ===========
	public MeshManager() {
		meshList = new HashMap<String, Mesh>();

		lastName = null;
		lastMesh = null;
	}

	// METHODS
	// =======

	public boolean isLoaded(String name) {
		return meshList.containsKey(name);
	}

	public boolean fileExistsOrIsLoaded(String name) {
		// A nonzero identifier means a raw resource of that name exists; assets are not checked,
		// only the map.
		if (AppContext.getResourceID(name, "raw") != 0)
			return true;

		return isLoaded(name);
	}

	// unloading
	public synchronized void unload() {
		SysLog.writeV("MeshManager unloading all meshes");

		for (String key : meshList.keySet()) {
			Mesh m = meshList.get(key);
			m.unload();
		}
		meshList.clear();

		lastName = null;
		lastMesh = null;
	}

	// load requested mesh
	public synchronized Mesh createMeshFromFile(String fname) {
		return createMeshFromFile(fname, false, null);
	}

	public synchronized Mesh createMeshFromFile(String fname,
			boolean generateTangents) {
		return createMeshFromFile(fname, generateTangents, null);
	}

	// load from file, falling back to a placeholder mesh on error
	public synchronized Mesh createMeshFromFile(String fname,
			boolean generateTangents, Mesh meshToFill) {
		Mesh ret;

		// A cached name returns the existing mesh; meshToFill and generateTangents are then
		// ignored.
		if (isLoaded(fname)) {
			SysLog.writeV("MeshManager: Already loaded " + fname);

			ret = getMeshByName(fname);
		} else {
			// load new file
			Mesh.Data data;
			try {
				data = readMeshData(fname);
			} catch (Exception e) {
				SysLog.writeD("MeshManager: ERROR opening " + fname);

				data = createFakeMesh(fname);
			}

			ret = createMeshFromData(data, generateTangents, meshToFill);
		}

		return ret;
	}

	public synchronized Mesh createMeshFromData(Mesh.Data data,
			boolean generateTangents, Mesh meshToFill) {
		Mesh ret;

		if (isLoaded(data.name)) {
			ret = getMeshByName(data.name);
		} else {
			// A supplied mesh is filled in place; otherwise single-frame data gets the interleaved
			// type and any other frame count a plain Mesh.
			if (meshToFill != null) {
				ret = meshToFill;
			} else {
				if (data.framesCount == 1)
					ret = new MeshInterleaved();
				else
					ret = new Mesh();
			}

			ret.createFromData(data, generateTangents);

			meshList.put(data.name, ret);
		}

		return ret;
	}
	
	private synchronized Mesh.Data createFakeMesh(String name) {
		// Three vertices in the y = 0 plane, byte normals of (127, 0, 0), and two index triples of
		// opposite winding, so the triangle shows from either side.
		float verts[] = new float[3 * 3];
		verts[0] = -1;	verts[1] = 0;	verts[2] = -1;
		verts[3] = 0;	verts[4] = 0;	verts[5] = 1;
		verts[6] = 1;	verts[7] = 0;	verts[8] = -1;

		byte normals[] = new byte[3 * 3];
		normals[0] = 127; normals[3] = 127; normals[6] = 127;

		float uvs[] = new float[2 * 3];
		uvs[0] = -1;	uvs[1] = -1;	uvs[2] = 0;	uvs[3] = 1;	uvs[4] = 1;	uvs[5] = -1;

		short indices[] = new short[3 * 2];
		indices[0] = 0;	indices[1] = 1;	indices[2] = 2;	indices[3] = 1;	indices[4] = 0;	indices[5] = 2;
		
		Mesh.Data d = new Mesh.Data(verts, normals, null, null, null, uvs, null, indices, 1);
		d.name = name;
		return d;
	}

	// find mesh from list by 'path' name
	public Mesh getMeshByName(String name) {
		Mesh ret;

		// Compares references, so the shortcut only hits for the very same String object; an equal
		// but distinct string goes to the map.
		if (name == lastName) { // optimization
			ret = lastMesh;
		} else {
			ret = meshList.get(name);

			// if mesh not found, load it automatically; this shouldn't happen
			if (ret == null) {
				SysLog.writeV("MeshManager: Couldn't find " + name
						+ ", attempting to load...");

				createMeshFromFile(name);

				ret = meshList.get(name);
			}

			// optimization
			lastName = name;
			lastMesh = ret;
		}

		return ret;
	}

	// STATIC ( "static" methods )

	public static Mesh.Data readMeshData(String fname) throws IOException {
		// find resource
		InputStream is = null;

		// Only a NotFoundException from the raw lookup tries the asset fname plus ".model";
		// failing to open that asset propagates as IOException.
		try {
			// try raw
			is = AppContext.openResourceRaw(fname);
		} catch (Resources.NotFoundException notFoundEx) {
			// try assets
			is = AppContext.openAsset(fname + MODEL_EXTENSION);
		}

		SysLog.writeV("MeshManager reading " + fname);
		Mesh.Data data;
		try {
			data = Mesh.load(fname, is);
		} finally {
			// cleanup
			try {
				// Runs even when Mesh.load throws; an error from close is swallowed so it cannot
				// replace the load result or exception.
				is.close();
			} catch (IOException e) {
			}
		}

		return data;
	}
}
