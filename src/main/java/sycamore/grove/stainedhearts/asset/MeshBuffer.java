/*
 * Holds vertex data for OpenGL ES 2.0 drawing, read either from a direct client-side FloatBuffer
 * or from a bound buffer object, and draws it as triangles. The offsets table gives the float
 * position of each attribute group. The set*Index methods pick groups through attribValues. draw
 * then points the owner's attribute locations at those groups and calls glDrawArrays. setEnabled
 * decides which flag gates drawing, depending on indexed and isCopy.
 */
package sycamore.grove.stainedhearts.asset;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class MeshBuffer extends Asset
{
	/**
	 * Per-vertex component counts and bytes per float; each stride is components * 4 bytes, for
	 * example 12 bytes for positions.
	 */
	static int positionComponents = 3, texCoordComponents = 3, normalComponents = 3, colorComponents = 4, floatSize = 4; 
	public FloatBuffer vertexBuffer;
	public int bufferId, textureIndex, textureId;
	public int[] offsets, sizes;
	public float[] vertexData;
	/**
	 * Rows 0 to 3 serve positions, texture coordinates, normals and colors, in that order, for the
	 * set*Index methods; each float is cast to int to pick an offsets entry.
	 */
	public float[][] attribValues = new float[4][];
	public int positionIndex = 0, texCoordIndex = 0, colorIndex = 0, normalIndex = 0, 
			altPositionIndex = 0, altTexCoordIndex = 0, altColorIndex = 0, altNormalIndex = 0;
	public boolean useAltPosition = false, useAltNormal = false, useAltTexCoord = false, useAltColor = false;
	public boolean indexed = false, positionEnabled = false, normalEnabled = false, 
			texCoordEnabled = false, colorEnabled = false, textureEnabled = false, bufferEnabled = false, 
			indexedEnabled = false, arrayEnabled = false, isCopy;
	
	/**
	 * The buffer and arrays are shared by reference, so changes through either object show in
	 * both. bufferEnabled, indexed, isCopy and the alt indices are not copied and keep their
	 * defaults.
	 */
	public MeshBuffer(MeshBuffer toCopy)
	{
		vertexBuffer = toCopy.vertexBuffer;
		bufferId = toCopy.bufferId;
		offsets = toCopy.offsets;
		vertexData = toCopy.vertexData;
		sizes = toCopy.sizes;
		attribValues = toCopy.attribValues;
		positionIndex = toCopy.positionIndex;
		texCoordIndex = toCopy.texCoordIndex;
		colorIndex = toCopy.colorIndex;
		normalIndex = toCopy.normalIndex;
		textureIndex = toCopy.textureIndex;
		textureId = toCopy.textureId;
		positionEnabled = toCopy.positionEnabled;
		normalEnabled = toCopy.normalEnabled;
		texCoordEnabled = toCopy.texCoordEnabled;
		colorEnabled = toCopy.colorEnabled;
		textureEnabled = toCopy.textureEnabled;
		owner = toCopy.owner;
	}
	
	public MeshBuffer(float[] vertexData)
	{
		typeName = "MeshBuffer";
		this.vertexData = vertexData;
		// GL reads client arrays from native memory, so the buffer is direct and in native byte
		// order; its size is length * 4 bytes.
		vertexBuffer = ByteBuffer.allocateDirect(vertexData.length * floatSize).order(ByteOrder.nativeOrder()).asFloatBuffer();
		vertexBuffer.put(vertexData);
		// put leaves the position at the end, so it is rewound before GL reads from it.
		vertexBuffer.position(0);
	}
	
	public void draw()
	{
		// Attributes are only bound when one of the draw branches below will actually draw.
		if (arrayEnabled || (indexed && indexedEnabled))
		{
			if (textureEnabled)
			{
				GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.textureId);
			    GLES20.glUniform1i(owner.textureLocation, 0);
			}
			// When a buffer object is bound, the last argument of glVertexAttribPointer is a byte
			// offset into that buffer; otherwise attribPointer hands GL the client buffer from there.
			if (bufferEnabled) GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, bufferId);
			if (positionEnabled)
			{
				// Offsets are counted in floats, so they are multiplied by 4 to give a byte
				// offset; an offset of 18 becomes 72.
				if (useAltPosition) attribPointer(owner.positionLocation, positionComponents, GLES20.GL_FLOAT, false, positionComponents * floatSize, offsets[altPositionIndex] * floatSize);
				else attribPointer(owner.positionLocation, positionComponents, GLES20.GL_FLOAT, false, positionComponents * floatSize, offsets[positionIndex] * floatSize);
			}
			if (normalEnabled)
			{
				if (useAltNormal) attribPointer(owner.normalLocation, colorComponents, GLES20.GL_FLOAT, false, colorComponents * floatSize, offsets[altNormalIndex] * floatSize);
				else attribPointer(owner.normalLocation, colorComponents, GLES20.GL_FLOAT, false, colorComponents * floatSize, offsets[normalIndex] * floatSize);
			}
			if (texCoordEnabled)
			{
				if (useAltTexCoord) attribPointer(owner.texCoordLocation, texCoordComponents, GLES20.GL_FLOAT, false, texCoordComponents * floatSize, offsets[altTexCoordIndex] * floatSize);
				else attribPointer(owner.texCoordLocation, texCoordComponents, GLES20.GL_FLOAT, false, texCoordComponents * floatSize, offsets[texCoordIndex] * floatSize);
			}
			if (colorEnabled)
			{
				if (useAltColor) attribPointer(owner.colorLocation, normalComponents, GLES20.GL_FLOAT, false, normalComponents * floatSize, offsets[altColorIndex] * floatSize);
				else attribPointer(owner.colorLocation, normalComponents, GLES20.GL_FLOAT, false, normalComponents * floatSize, offsets[colorIndex] * floatSize);
			}
		}
		if (indexed)
		{
			if (indexedEnabled)
			{
				// sizes is counted in floats, so dividing by 3 gives vertices; 36 floats give 12
				// vertices, which is 4 triangles.
				GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, sizes[positionIndex] / positionComponents);
			}
		}
		else
		{
			if (arrayEnabled)
			{
				GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, sizes[positionIndex] / positionComponents);
			}
		}
	}
	
	void attribPointer(int location, int size, int type, boolean normalized, int stride, int offset)
	{
		if (bufferEnabled) GLES20.glVertexAttribPointer(location, size, type, normalized, stride, offset);
		else
		{
			// Turns the byte offset back into a float index so the client buffer starts at the
			// chosen group.
			vertexBuffer.position(offset / floatSize);
			GLES20.glVertexAttribPointer(location, size, type, normalized, stride, vertexBuffer);
			// GL has taken the address, so the shared buffer goes back to its first float.
			vertexBuffer.position(0);
		}
	}
	
	public void setPositionIndex(int index)
	{
		// The alt slot is written only when the alt flag is set on a non-copy; otherwise the main
		// slot changes.
		if (useAltPosition && !isCopy) altPositionIndex = (int)attribValues[0][index];
		else positionIndex = (int)attribValues[0][index];
	}
	
	public void setEnabled(boolean enabled)
	{
		// A non-copy indexed buffer toggles indexedEnabled; copies and array buffers toggle
		// arrayEnabled.
		if (indexed && !isCopy) indexedEnabled = enabled;
		else arrayEnabled = enabled;
	}
	
	public void setAttribEnabled(boolean positionEnabled, boolean normalEnabled, boolean texCoordEnabled, boolean colorEnabled)
	{
		this.positionEnabled = positionEnabled;
		this.normalEnabled = normalEnabled;
		this.texCoordEnabled = texCoordEnabled;
		this.colorEnabled = colorEnabled;
	}
	
	public void setOffsets(int[] offsets)
	{
		// The array is kept by reference, so later changes to it affect drawing.
		this.offsets = offsets;
	}

	public void setTexCoordIndex(int index)
	{
		if (useAltTexCoord && !isCopy) altTexCoordIndex = (int)attribValues[1][index];
		else texCoordIndex = (int)attribValues[1][index];
	}
	
	public void setTextureEnabled(boolean enabled)
	{
		textureEnabled = enabled;
	}
	
	public void setNormalIndex(int index)
	{
		if (useAltNormal && !isCopy) altNormalIndex = (int)attribValues[2][index];
		else normalIndex = (int)attribValues[2][index];
	}
	
	public void setBufferEnabled(boolean enabled)
	{
		bufferEnabled = enabled;
	}
	
	public void setColorIndex(int index)
	{
		if (useAltColor && !isCopy) altColorIndex = (int)attribValues[3][index];
		else colorIndex = (int)attribValues[3][index];
	}
}
