/*
 * Compiles a vertex and fragment shader pair into a GL program, caches its uniform and attribute
 * locations, and holds the model, view, projection and MVP matrices used when drawing. Callers set
 * both shader sources, call buildProgram on a thread with a current GL context, call setViewport
 * on each surface size change, and call useProgram before drawing. Compile and link failures are
 * logged under the debug tag and raised as RuntimeException.
 */
package sycamore.grove.stainedhearts;

import android.opengl.GLES20;
import android.opengl.Matrix;
import android.util.Log;

import java.util.ArrayList;

import sycamore.grove.stainedhearts.asset.Asset;
import sycamore.grove.stainedhearts.asset.Shader;
import sycamore.grove.stainedhearts.asset.Shaders;

public class ShaderRenderer {
	String log;
	float right;
	float bottom;
	float left;
	float top;
	
	public float aspect;
	public float fovY;
	public float near;
	public float far;
	
	public int program;
	
	int[] compileStatus;
	int[] linkStatus;
	int fragmentShaderId;
	int vertexShaderId;
	
	public float[] modelMatrix;
	public float[] viewMatrix;
	public float[] projectionMatrix;
	public float[] mvpMatrix;
	public float[] mvMatrix;
	
	int programId;
	public int mvpMatrixLocation;
	public int mvMatrixLocation;
	public int textureLocation;
	public int positionLocation;
	public int normalLocation;
	public int texCoordLocation;
	public int colorLocation;
	
	ArrayList<Shaders> shaders;
	
	int attribCount;
	public int width, height;
	
	Shader fragmentSource;
	Shader vertexSource;
	
	boolean fragmentSet;
	boolean vertexSet;
	
	String tag;
	boolean debug;
	boolean linked;
	
	public ShaderRenderer() {
		shaders = new ArrayList<Shaders>();
		
		tag = "Not Set";
		debug = false;
		
		fragmentSet = false;
		vertexSet = false;
		linked = false;
		
		// Column-major 4x4 matrices in the layout android.opengl.Matrix uses; this class fills
		// only projectionMatrix.
		modelMatrix = new float[16];
		viewMatrix = new float[16];
		projectionMatrix = new float[16];
		mvpMatrix = new float[16];
		mvMatrix = new float[16];
		
		// The vertical extent at the near plane stays fixed at -1 to 1, while setViewport scales
		// the horizontal extent by aspect.
		bottom = -1.0f;
		top = 1.0f;	
		
	    near = 2.0f;
		far = 200.0f;
		
		fragmentSource = new Shader();
		vertexSource = new Shader();
		
		log = new String();
	};
	
	/**
	 * Returns a linked program id or throws; on a link failure the program is deleted first, so no
	 * half-built program is left behind.
	 */
	public int createProgram(int vertexShaderId, int fragmentShaderId, String[] attributes) {
		programId = GLES20.glCreateProgram();
		
		if (programId != 0) {
			GLES20.glAttachShader(programId, vertexShaderId);
			GLES20.glAttachShader(programId, fragmentShaderId);
			
			// Locations are bound by array position before linking, because bindings take effect
			// only at link time; with buildProgram's list a_Position gets 0, a_Color 1, a_Normal 2
			// and a_TexCoordinate 3.
			if (attributes != null) {
				attribCount = attributes.length;
				for (int i = 0; i < attribCount; i++) {
					GLES20.glBindAttribLocation(programId, i, attributes[i]);
				}
			}
			
			GLES20.glLinkProgram(programId);
			
			linkStatus = new int[1];
			
			GLES20.glGetProgramiv(programId, GLES20.GL_LINK_STATUS, linkStatus, 0);
			
			if (linkStatus[0] == 0) {
				log = GLES20.glGetProgramInfoLog(programId);
				Log.e(tag, "link error: " + log);
				GLES20.glDeleteProgram(programId);
				programId = 0;
			}
		}
		
		if (programId == 0) {
			throw new RuntimeException("Error creating program.");
		}
		
		return programId;
	};
	
	/**
	 * Returns the compiled shader id; on failure it logs the shader type and info log, deletes the
	 * shader and throws.
	 */
	public int compileShader(int type, String source) {
		int shader = GLES20.glCreateShader(type);
		
		if (shader != 0) {
			GLES20.glShaderSource(shader, source);
			GLES20.glCompileShader(shader);
			
			compileStatus = new int[1];
			GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compileStatus, 0);
			
			if (compileStatus[0] == 0) {
				Log.e(tag, "shader: " + type);
				log = GLES20.glGetShaderInfoLog(shader);
				Log.e(tag, "compile error: " + log);
				GLES20.glDeleteShader(shader);
				shader = 0;
			}
		}
		
		if (shader == 0) {
			throw new RuntimeException("Error creating shader. ");
		}
		
		return shader;
	};
	
	public void buildProgram() {
		vertexShaderId = this.compileShader(GLES20.GL_VERTEX_SHADER, vertexSource.source);
		fragmentShaderId = this.compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource.source);
		
		program = this.createProgram(vertexShaderId, fragmentShaderId, new String[] {
				"a_Position", 
				"a_Color", 
				"a_Normal",
				"a_TexCoordinate"
		});
		
		// Each lookup returns -1 for a name the linked program does not use.
		mvpMatrixLocation 	= GLES20.glGetUniformLocation(program, "u_MVPMatrix");
		mvMatrixLocation 	= GLES20.glGetUniformLocation(program, "u_MVMatrix");
		textureLocation 	= GLES20.glGetUniformLocation(program, "u_Texture");
		
		positionLocation 	= GLES20.glGetAttribLocation(program, "a_Position");
		normalLocation 		= GLES20.glGetAttribLocation(program, "a_Normal");
		texCoordLocation 	= GLES20.glGetAttribLocation(program, "a_TexCoordinate");
		colorLocation 		= GLES20.glGetAttribLocation(program, "a_Color");
	};
	
	/**
	 * Builds a perspective frustum whose near-plane box spans plus and minus aspect horizontally
	 * and plus and minus 1 vertically. Example: 1080 by 1920 gives aspect 0.5625, so left -0.5625
	 * and right 0.5625, with near 2 and far 200. Height must be nonzero, or float division makes
	 * aspect infinite or NaN.
	 */
	public void setViewport(int width, int height) {
		this.width = width;
		this.height = height;
		aspect = (float)width / height;
		left = -aspect;
		right = aspect;
		fovY = 60.0f;
		Matrix.frustumM(projectionMatrix, 0, left, right, bottom, top, near, far);
	};
	
	public void setFragmentShader(Asset resource) {
		// The cast throws ClassCastException unless the asset really is a Shader.
		fragmentSource = (Shader) resource;
		fragmentSet = true;
	};
	
	public void setDebug(boolean debug, String tag) {
		this.debug = debug;
		this.tag = tag;
	};
	
	public void useProgram() {
		GLES20.glUseProgram(program);
	};
	
	public void setVertexShader(Asset resource) {
		vertexSource = (Shader) resource;
		vertexSet = true;
	};
}
