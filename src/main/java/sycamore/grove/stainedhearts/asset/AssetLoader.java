/*
 * Reads scene assets (meshes, shaders, shader pairs, motion potions and textures) into Asset
 * objects, either from an Android raw resource or from files under basePath, and picks the parser
 * by file extension. A text manifest can name further assets and textures, which are loaded
 * recursively, and binary containers hold one or many assets tagged with a numeric kind. Callers
 * set the context and debug tag, load one or more assets, then call finish, which copies
 * everything into the resources array and locks the loader. Per-type counts and a running revision
 * id are updated as assets are added.
 */
package sycamore.grove.stainedhearts.asset;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.StringTokenizer;

public class AssetLoader{
	
	/**
	 * Filled only by resolveAssets, and stays null until finish runs after at least one loadAsset
	 * call.
	 */
	public Asset[] resources;
	
	ArrayList<Asset> objects;
	
	Context context;
	StringTokenizer tokenizer;
	StringBuffer buffer;
	
	String magic;
	String line;
	String tag;
	String basePath;
	
	int index;
	/**
	 * Length in chars of the name that comes before each asset in the binary formats.
	 */
	int nameLength;
	int kind;
	int nextId;
	public int textureCount;
	public int meshCount;
	public int shaderCount;
	public int shaderPairCount;
	public int motionPotionCount;
	
	int resId;
	
	boolean finished;
	/**
	 * These flags pick the input source: setContext selects the raw resource, and files under
	 * basePath are read only when useFile is set.
	 */
	boolean useRaw;
	boolean useFile;
	
	/**
	 * loaded is set by any unlocked loadAsset call and is required by resolveAssets; once locked
	 * is set, every later load does nothing.
	 */
	public boolean loaded;
	public boolean locked;
	public boolean debug;
	
	public AssetLoader() {
		finished = false;
		useRaw = false;
		useFile = false;
		locked = false;
		loaded = false;
		
		objects = new ArrayList<Asset>();
		tag = "Not Set";
		
		debug = false;
		nextId = 0;
		
		meshCount = 0;
		textureCount = 0;
		shaderCount = 0;
		shaderPairCount = 0;
		motionPotionCount = 0;
	};
	
	public void finish() {
		resolveAssets();
		finished = true;
	};
	
	/**
	 * Takes the resource's string value, drops its first two slash-separated parts and loads the
	 * third as the manifest. Example: a value of x/y/scene.slack loads scene.slack. With fewer
	 * than three parts, nextToken throws NoSuchElementException.
	 */
	public void loadSceneResource(int resourceId) {
		resId = resourceId;
		tokenizer = new StringTokenizer(context.getResources().getString(resourceId), "/");
		tokenizer.nextToken();
		tokenizer.nextToken();
		String manifest = tokenizer.nextToken();
		
		this.loadAsset(manifest);
	};
	
	/**
	 * Must be called before any load, since every raw read goes through this context.
	 */
	public void setContext(Context cx) {
		context = cx;
		useRaw = true;
		useFile = false;
	};
	
	/**
	 * Dispatches on the name's extension; a name that matches none is ignored but still sets
	 * loaded. The label is the text before the first dot, so model.v2.obj gets the label model.
	 */
	public void loadAsset(String name) {
		if (!locked) {
			if (name.endsWith(".obj")) {
				Mesh mesh = new Mesh();
				mesh.fileName = name;
				tokenizer = new StringTokenizer(mesh.fileName, ".");
				mesh.label = tokenizer.nextToken();
				mesh.setLogging(debug, tag);
				mesh.revision = nextId;
				InputStream stream = null;
				try {
					// With useRaw, every asset opens the same raw resource resId whatever its
					// name; the name only picks the parser.
					if (useRaw) {
						stream = context.getResources().openRawResource(resId);
					}
					if (useFile) {
						stream = new FileInputStream(basePath + "mesh\\" + name);
					}
					// If neither source flag is set, the stream stays null and is passed to the
					// parser as it is.
					mesh.loadObj(stream);
				} catch (IOException e) {
					e.printStackTrace();
				}
				// The asset is added and counted even when reading threw an IOException.
				objects.add(mesh);
				meshCount++;
				nextId++;
			} else if (name.endsWith(".shdr")) {
				Shader shader = new Shader();
				shader.fileName = name;
				tokenizer = new StringTokenizer(shader.fileName, ".");
				shader.label = tokenizer.nextToken();
				shader.revision = nextId;
				shader.setLogging(debug, tag);
				InputStream stream = null;
				try {
					if (useRaw) {
						stream = context.getResources().openRawResource(resId);	
					}
					if (useFile) {
						stream = new FileInputStream(basePath + "shader\\" + name);
					}
					shader.parseText(stream);
				} catch (IOException e) {
					e.printStackTrace();
				}
				objects.add(shader);
				shaderCount++;
				nextId++;
			} else if (name.endsWith(".mp")) {
				MotionPotion potion = new MotionPotion();
				potion.fileName = name;
				tokenizer = new StringTokenizer(potion.fileName, ".");
				potion.label = tokenizer.nextToken();
				potion.revision = nextId;
				potion.setLogging(debug, tag);
				InputStream stream = null;
				try {
					if (useRaw) {
						stream = context.getResources().openRawResource(resId);
					}
					if (useFile) {
						stream = new FileInputStream(basePath + "motionPotion\\" + name);
					}
					potion.parseText(stream);
				} catch (IOException e) {
					e.printStackTrace();
				}
				objects.add(potion);
				motionPotionCount++;
				nextId++;
			} else if (name.endsWith(".shdrs")) {
				Shaders shaders = new Shaders();
				shaders.fileName = name;
				tokenizer = new StringTokenizer(shaders.fileName, ".");
				shaders.label = tokenizer.nextToken();
				shaders.revision = nextId;
				shaders.setLogging(debug, tag);
				InputStream stream = null;
				try {
					if (useRaw) {
						stream = context.getResources().openRawResource(resId);
					}
					if (useFile) {
						stream = new FileInputStream(basePath + "shader\\" + name);	
					}
					shaders.parseText(stream);
				} catch (IOException e) {
					e.printStackTrace();
				}
				objects.add(shaders);
				shaderPairCount++;
				nextId++;
			} else if (name.endsWith(".suck")) {
				// Binary file holding a single asset
				buffer = new StringBuffer();
				try {
					InputStream data = null;
					if (useRaw) {
						data = context.getResources().openRawResource(resId);
					}
					if (useFile) {
						data = new FileInputStream(basePath + "suck\\" + name);
					}
					// Layout: eight chars of magic (readChar reads two bytes each), then an int
					// name length, that many chars of name, an int kind, and then the asset's own
					// binary data.
					DataInputStream in = new DataInputStream(data);
					for (int i = 0; i < 8; i++) {
						buffer.append(in.readChar());
					}
					magic = buffer.toString();
					buffer.setLength(0);
					// A stream without the expected magic is closed without adding anything.
					if (magic.equals("YOU_SUCK")) {
						nameLength = in.readInt();
						for (int i = 0; i < nameLength; i++) {
							buffer.append(in.readChar());
						}
						kind = in.readInt();
						// Kinds 100 to 500 map to mesh, texture, shader, motion potion and shader
						// pair; any other kind adds nothing.
						switch (kind) {
						case 100:
							Mesh mesh = new Mesh();
							mesh.fileName = buffer.toString();
							tokenizer = new StringTokenizer(mesh.fileName, ".");
							mesh.label = tokenizer.nextToken();
							buffer.setLength(0);
							mesh.revision = nextId;
							mesh.setLogging(debug, tag);
							mesh.readBinary(in);
							objects.add(mesh);
							this.meshCount++;
							break;
						case 200:
							Texture texture = new Texture();
							texture.fileName = buffer.toString();
							tokenizer = new StringTokenizer(texture.fileName, ".");
							texture.label = tokenizer.nextToken();
							buffer.setLength(0);
							texture.revision = nextId;
							texture.setLogging(debug, tag);
							texture.readBinary(in);
							objects.add(texture);
							this.textureCount++;
							break;
						case 300:
							Shader shader = new Shader();
							shader.fileName = buffer.toString();
							tokenizer = new StringTokenizer(shader.fileName, ".");
							shader.label = tokenizer.nextToken();
							buffer.setLength(0);
							shader.revision = nextId;
							shader.setLogging(debug, tag);
							shader.readBinary(in);
							objects.add(shader);
							this.shaderCount++;
							break;
						case 400:
							MotionPotion potion = new MotionPotion();
							potion.fileName = buffer.toString();
							tokenizer = new StringTokenizer(potion.fileName, ".");
							potion.label = tokenizer.nextToken();
							buffer.setLength(0);
							potion.revision = nextId;
							potion.setLogging(debug, tag);
							potion.readBinary(in);
							objects.add(potion);
							this.motionPotionCount++;
							break;
						case 500:
							Shaders shaders = new Shaders();
							shaders.fileName = buffer.toString();
							tokenizer = new StringTokenizer(shaders.fileName, ".");
							shaders.label = tokenizer.nextToken();
							buffer.setLength(0);
							shaders.revision = nextId;
							shaders.setLogging(debug, tag);
							shaders.readBinary(in);
							objects.add(shaders);
							this.shaderPairCount++;
						}
						nextId++;
					}
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else if (name.endsWith(".sux")) {
				// Binary bundle: per-type counts followed by the assets
				buffer = new StringBuffer();
				try {
					InputStream data = null;
					if (useRaw) {
						data = context.getResources().openRawResource(resId);
					}
					if (useFile) {
						data = new FileInputStream(basePath + "sux\\" + name);
					}
					DataInputStream in = new DataInputStream(data);
					for (int i = 0; i < 8; i++) {
						buffer.append(in.readChar());
					}
					magic = buffer.toString();
					buffer.setLength(0);
					if (magic.equals("YOU_SUCK")) {
						// The header counts replace any counts gathered so far and set how many
						// entries follow. Example: counts 2, 1, 3 and 0 mean six entries, each a
						// name length, name, kind and data.
						meshCount = in.readInt();
						textureCount = in.readInt();
						shaderCount = in.readInt();
						motionPotionCount = in.readInt();
						for (int i = 0; i < (meshCount + textureCount + shaderCount + motionPotionCount); i++) {
							nameLength = in.readInt();
							for (int j = 0; j < nameLength; j++) {
								buffer.append(in.readChar());
							}
							kind = in.readInt();
							switch (kind) {
							case 100:
								Mesh mesh = new Mesh();
								mesh.fileName = buffer.toString();
								tokenizer = new StringTokenizer(mesh.fileName, ".");
								mesh.label = tokenizer.nextToken();
								buffer.setLength(0);
								mesh.revision = nextId;
								mesh.setLogging(debug, tag);
								mesh.readBinary(in);
								objects.add(mesh);
								break;
							case 200:
								Texture texture = new Texture();
								texture.fileName = buffer.toString();
								tokenizer = new StringTokenizer(texture.fileName, ".");
								texture.label = tokenizer.nextToken();
								buffer.setLength(0);
								texture.revision = nextId;
								texture.setLogging(debug, tag);
								texture.readBinary(in);
								objects.add(texture);
								break;
							case 300:
								Shader shader = new Shader();
								shader.fileName = buffer.toString();
								tokenizer = new StringTokenizer(shader.fileName, ".");
								shader.label = tokenizer.nextToken();
								buffer.setLength(0);
								shader.revision = nextId;
								shader.setLogging(debug, tag);
								shader.readBinary(in);
								objects.add(shader);
								break;
							case 400:
								MotionPotion potion = new MotionPotion();
								potion.fileName = buffer.toString();
								tokenizer = new StringTokenizer(potion.fileName, ".");
								potion.label = tokenizer.nextToken();
								buffer.setLength(0);
								potion.revision = nextId;
								potion.setLogging(debug, tag);
								potion.readBinary(in);
								objects.add(potion);
								break;
							case 500:
								Shaders shaders = new Shaders();
								shaders.fileName = buffer.toString();
								tokenizer = new StringTokenizer(shaders.fileName, ".");
								shaders.label = tokenizer.nextToken();
								buffer.setLength(0);
								shaders.revision = nextId;
								shaders.setLogging(debug, tag);
								shaders.readBinary(in);
								objects.add(shaders);
							}
							// Every entry gets a new revision, including one whose kind is
							// unknown.
							nextId++;
						}
					}
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else if (name.endsWith(".slack")) {
				// Text manifest naming further assets and textures to load
				try {
					InputStream data = null;
					if (useRaw) {
						data = context.getResources().openRawResource(resId);
					}
					if (useFile) {
						data = new FileInputStream(basePath + "slack\\" + name);
					}
					InputStreamReader inputStreamReader = new InputStreamReader(data);
				    BufferedReader br = new BufferedReader(inputStreamReader);
				    // A line starting with suck and a space loads the named file through
				    // loadAsset, which may recurse into another manifest when reading files (a raw
				    // read would reopen this same resource, so it is skipped); a line starting with
				    // texture gives a file name, width and height for loadTexture. Other lines are
				    // ignored, and a malformed number throws NumberFormatException, which is not
				    // caught here.
				    while ((line = br.readLine()) != null) {
				    	tokenizer = new StringTokenizer(line);
				    	if (line.startsWith("suck ")) {
				    		tokenizer.nextToken();
				    		String subfile = tokenizer.nextToken();
				    		if (!(useRaw && subfile.endsWith(".slack"))) this.loadAsset(subfile);
				    	}
				    	if (line.startsWith("texture ")) {
				    		tokenizer.nextToken();
				    		String subfile = tokenizer.nextToken();
				    		int width = Integer.parseInt(tokenizer.nextToken());
				    		int height = Integer.parseInt(tokenizer.nextToken());
				    		this.loadTexture(subfile, width, height);
				    	}
				    }
				    br.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			loaded = true;
		}
		// Reached on every call; it logs when a load was refused because the loader is already
		// locked.
		if (locked && debug) {
			Log.d(tag, "ASux is ASuxLocked");
		}
	};
	
	/**
	 * Only .jpg, .png and .bmp names are loaded; the width and height from the manifest are stored
	 * on the texture before its data is read.
	 */
	public void loadTexture(String name, int width, int height) {
		if (!locked) {
			if (name.endsWith(".jpg") || name.endsWith(".png") || name.endsWith(".bmp")) {
				Texture texture = new Texture();
				texture.fileName = name;
				tokenizer = new StringTokenizer(texture.fileName, ".");	
				texture.label = tokenizer.nextToken();
				texture.revision = nextId;
				texture.setLogging(debug, tag);
				texture.width = width;
				texture.height = height;
				InputStream stream = null;
				try {
					if (useRaw) {
						stream = context.getResources().openRawResource(resId);
					}
					if (useFile) {
						stream = new FileInputStream(basePath + "texture\\" + name);
					}
					texture.readRaw(stream);
				} catch (IOException e) {
					e.printStackTrace();
				}
				objects.add(texture);
				textureCount++;
				nextId++;
			}
		} 
		
	};
	
	public void setDebug(boolean flag, String name) {
		debug = flag;
		tag = name;
	};
	
	/**
	 * Does nothing once locked or before anything has loaded. It copies the list into resources in
	 * load order, builds meshes only when reading from files, then drops the list and locks, so
	 * later loads and resolves do nothing.
	 */
	public void resolveAssets() {
		if (!locked && loaded) {
			resources = new Asset[objects.size()];
			for (index = 0; index < objects.size(); index++) {
				resources[index] = objects.get(index);
				if (useFile && resources[index].typeName.equals("Mesh")) {
					Mesh mesh = (Mesh)resources[index];
					mesh.build();
				}	
			}
			objects = null;
			locked = true;
		}
	}
	
}
