package sycamore.grove.stainedhearts.camera;

import android.opengl.Matrix;

import java.util.Random;

import sycamore.grove.stainedhearts.ShaderRenderer;
import sycamore.grove.stainedhearts.mesh.Rotation3;

public class Camera {
	public ShaderRenderer program;
	
	String label = "Not Set";
	boolean enabled = false;
	int step = 1;
	
	public Rotation3 eye = new Rotation3();
	public Rotation3 center = new Rotation3();
	public Rotation3 up = new Rotation3();
	Rotation3 offset = new Rotation3();
	Rotation3 scratch = new Rotation3();
	public Lens lens = new Lens();
	
	Random random = new Random();
	
	/**
	 * Up defaults to +Y. Eye and center both start at the origin.
	 */
	public Camera() {
		this.up.x = 0.0f;
		this.up.y = 1.0f;
		this.up.z = 0.0f;
		
		this.eye.x = 0.0f;
		this.eye.y = 0.0f;
		this.eye.z = 0.0f;
		
		this.center.x = 0.0f;
		this.center.y = 0.0f;
		this.center.z = 0.0f;
		this.setCenter(0.0f, 0.0f, 0.0f);
		
	}

	public void reset() {
		// Placeholder function
	}
	
	public void update() {
		// Placeholder function
	}
	
	public void setCenter(float x, float y, float z) {
		this.center.x = x;
		this.center.y = y;
		this.center.z = z;
	}
	
	public void setStatus(boolean enabled, String label) {
		this.enabled = enabled;
		this.label = label;
	}

	/**
	 * Builds the view matrix from eye, center and up, so program must be set by setRenderState
	 * first or this throws. The width and height arguments are not used. The eye is put at the lens
	 * zoom on +Z, looking at the center.
	 */
	public void updateMatrix(int width, int height) {
		// Reset the ViewMatrix to identity
		Matrix.setIdentityM(program.viewMatrix, 0);
		this.eye.z = lens.zoom;
		
		// Set the ViewMatrix
		Matrix.setLookAtM(program.viewMatrix, 0, 
			this.eye.x, this.eye.y, this.eye.z,
			this.center.x, this.center.y, this.center.z,
			this.up.x, this.up.y, this.up.z);
	}

	/**
	 * Must be called before updateMatrix, since program starts null.
	 */
	public void setRenderState(ShaderRenderer program) {
		this.program = program;
	}

}
