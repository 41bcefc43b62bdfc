/*
 * Collects vertex attribute data as groups of floats and packs every group into one flat float
 * array. The data comes either from a binary stream of opcode blocks or from a text OBJ stream.
 * The add methods queue groups in per-kind lists until build runs. build sizes the indices table,
 * then packs positions, colors, texture coordinates and normals in that order, recording where
 * each group starts. tessellate rewrites the normalList groups and must run before build. Once a
 * kind is built its list is dropped and further adds for it are ignored.
 */
package sycamore.grove.stainedhearts.asset;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.StringTokenizer;

import sycamore.grove.stainedhearts.mesh.Vector3;

public class Mesh extends Asset
{
	/**
	 * Loop counters are instance fields shared by all methods, so two methods running at once on
	 * one instance would overwrite each other's counters.
	 */
	int normalGroupIndex, colorGroupIndex, faceIndex, groupIndex, rowIndex, colIndex, componentIndex, vertexIndex, valueIndex, blockIndex, floatIndex, opcode;
	boolean hasFaces;
	String currentLine;
	StringTokenizer tokenizer;
	Vector3 vertex;
	public float[][] positionGroups;
	Vector3 texCoord, normal;
	int positionIndex, normalIndex, texCoordIndex, groupCount, blockCount;
	public float[][] texCoordGroups, normalGroups, colorGroups;
	/**
	 * Every built group's floats laid back to back in build order; filled by buildFlat.
	 */
	public float[] flatVertices;
	/**
	 * One slot per group across all four kinds, holding the float offset in flatVertices where
	 * that group starts; row 0 of each group table stores slots into this array.
	 */
	public int[] indices;
	float[] tempGroup, tempValues;
	int positionGroupIndex, texCoordGroupIndex;
	public ArrayList<float[]> normalList = new ArrayList<float[]>();
	ArrayList<float[]> positionList = new ArrayList<float[]>(), texCoordList = new ArrayList<float[]>(), colorList = new ArrayList<float[]>();
	ArrayList<Float> flatList;
	public int textureIndex = 0;
	/**
	 * flatCount is the running number of floats appended to flatList, which is also the start of
	 * the next group; indexCursor is the next free slot in indices.
	 */
	int flatCount = 0, indexCursor = 0; 
	public boolean hasPositions = false, hasTexCoords = false, hasNormals = false, hasColors = false;
	boolean positionsBuilt = false, texCoordsBuilt = false, normalsBuilt = false, colorsBuilt = false, flatBuilt = false, built = false;
	ArrayList<Vector3> vertexList, texCoordVecList, normalVecList;
	ArrayList<String> faceTokens;
	public ArrayList<Float> positionValues, normalValues, texCoordValues;
	public boolean isLoaded = false;
			
	public Mesh()
	{
		typeName = "Mesh";
		vertexList = new ArrayList<Vector3>();
		texCoordVecList = new ArrayList<Vector3>();
		normalVecList = new ArrayList<Vector3>();
		faceTokens = new ArrayList<String>();
		positionValues = new ArrayList<Float>();
		normalValues = new ArrayList<Float>();
		texCoordValues = new ArrayList<Float>();
		flatList = new ArrayList<Float>();
	}
	
	// Row 0 of each group table holds the slot in indices where each group starts
	protected void buildPositions()
	{
		if (!positionsBuilt && hasPositions)
		{
			// One row per group plus row 0. For example, two position groups of 9 floats built
			// first give indices {0, 9} and positionGroups[0] = {0, 1}, and flatList grows to 18
			// floats.
			positionGroups = new float[positionList.size() + 1][];
			positionGroups[0] = new float[positionList.size()];
			positionGroupIndex = 1;
			while (positionGroupIndex < positionList.size() + 1)
			{
				positionGroups[positionGroupIndex] = positionList.get(positionGroupIndex - 1);
				indices[indexCursor] = flatCount;
				positionGroups[0][positionGroupIndex - 1] = indexCursor++;
				valueIndex = 0;
				while (valueIndex < positionGroups[positionGroupIndex].length)
				{
					flatList.add(positionGroups[positionGroupIndex][valueIndex]);
					flatCount++;
					valueIndex++;
				}
				positionGroupIndex++;
			}
			// With the list gone, later addPosition calls skip, and build must not run a second
			// time.
			positionList = null;
			positionsBuilt = true;
		}		
	}
	
	// Splits every group into a rows x cols grid of scaled copies and drops the originals
	public void tessellate(int rows, int cols)
	{
		// The count is taken up front because addNormal appends to this same list inside the loop;
		// the new groups land after the originals and are not revisited.
		groupCount = normalList.size();
		groupIndex = 0;
		while (groupIndex < groupCount)
		{
			rowIndex = rows;
			while (rowIndex > 0)
			{
				colIndex = 0;
				while (colIndex < cols)
				{
					tempGroup = new float[normalList.get(groupIndex).length];					
					componentIndex = 0;
					while (componentIndex < normalList.get(groupIndex).length)
					{
						// Maps x into column colIndex and y into row rowIndex - 1 of the unit
						// grid. With rows = cols = 2, colIndex = 1, rowIndex = 2 and x = y = 0.5,
						// both become 0.5 + 0.25 = 0.75.
						tempGroup[componentIndex] = (1 / (float)cols * colIndex) + (normalList.get(groupIndex)[componentIndex]/cols);
						tempGroup[componentIndex + 1] = (1 / (float)rows * (rowIndex - 1)) + (normalList.get(groupIndex)[componentIndex + 1]/rows);
						// Steps through triples, so each group's length must be a multiple of 3 or
						// the +1 and +2 writes go out of bounds.
						tempGroup[componentIndex + 2] = 0.0f;
						componentIndex += 3;
					}
					addNormal(tempGroup);
					colIndex++;
				}
				rowIndex--;
			}
			groupIndex++;
		}
		// Removing the first groupCount entries discards the originals, leaving rows * cols copies
		// per original group. Within each original's copies, rows run from rows - 1 down to 0 and
		// columns run upward.
		groupIndex = 0;
		while (groupIndex < groupCount)
		{
			this.normalList.remove(0);
			groupIndex++;
		}
	}
	
	// Reads five blocks: 101-104 are float groups, 105 is the texture index
	public void readBinary(DataInputStream dis) throws IOException
	{
		readIndex = 0;
		
		// Exactly five opcodes are read whatever they are; an unknown opcode consumes only its own
		// int, and a repeated opcode appends more groups.
		while (readIndex < 5)
		{
			opcode = dis.readInt();
			switch (opcode)
			{
			case 101:
				// Block layout is a group count, then for each group a length followed by that
				// many floats, all big-endian as DataInputStream reads them.
				blockCount = dis.readInt();
				blockIndex = 0;
				while (blockIndex < blockCount)
				{
					tempValues = new float[dis.readInt()];
					floatIndex = 0;
					while (floatIndex < tempValues.length)
					{
						tempValues[floatIndex] = dis.readFloat();
						floatIndex++;
					}
					// Each length-prefixed run becomes one separate group.
					addPosition(tempValues);
					blockIndex++;
				}
				break;
			case 102:
				blockCount = dis.readInt();
				blockIndex = 0;
				while (blockIndex < blockCount)
				{
					tempValues = new float[dis.readInt()];
					floatIndex = 0;
					while (floatIndex < tempValues.length)
					{
						tempValues[floatIndex] = dis.readFloat();
						floatIndex++;
					}
					addNormal(tempValues);
					blockIndex++;
				}
				break;
			case 103:
				blockCount = dis.readInt();
				blockIndex = 0;
				while (blockIndex < blockCount)
				{
					tempValues = new float[dis.readInt()];
					floatIndex = 0;
					while (floatIndex < tempValues.length)
					{
						tempValues[floatIndex] = dis.readFloat();
						floatIndex++;
					}
					addTexCoord(tempValues);
					blockIndex++;
				}
				break;
			case 104:
				blockCount = dis.readInt();
				blockIndex = 0;
				while (blockIndex < blockCount)
				{
					tempValues = new float[dis.readInt()];
					floatIndex = 0;
					while (floatIndex < tempValues.length)
					{
						tempValues[floatIndex] = dis.readFloat();
						floatIndex++;
					}
					addColor(tempValues);
					blockIndex++;
				}
				break;
			case 105:
				textureIndex = dis.readInt();
				break;
			}
			readIndex++;
		}
	}
	
	public void loadObj(InputStream inputStream)
	{
		InputStreamReader isr = new InputStreamReader( inputStream );
		BufferedReader br = new BufferedReader( isr );
		try
		{
			currentLine = br.readLine();
			while (currentLine != null)
			{
				// Only lines with these four prefixes are used; every other line is skipped.
				if (currentLine.startsWith("v "))
				{
					tokenizer = new StringTokenizer(currentLine);
					tokenizer.nextToken();
					vertex = new Vector3();
					vertex.posX = Float.parseFloat(tokenizer.nextToken());
					vertex.posY = Float.parseFloat(tokenizer.nextToken());
					vertex.posZ = Float.parseFloat(tokenizer.nextToken());
					vertexList.add(vertex);
				}
				if (currentLine.startsWith("vt "))
				{
					tokenizer = new StringTokenizer(currentLine);
					tokenizer.nextToken();
					texCoord = new Vector3();
					texCoord.posX = Float.parseFloat(tokenizer.nextToken());
					texCoord.posY = Float.parseFloat(tokenizer.nextToken());
					// Texture coordinates carry two values, so z is fixed at 0 to keep three
					// floats per vertex.
					texCoord.posZ = 0.0f;
					texCoordVecList.add(texCoord);
				}
				if (currentLine.startsWith("vn "))
				{
					tokenizer = new StringTokenizer(currentLine);
					tokenizer.nextToken();
					normal = new Vector3();
					normal.posX = Float.parseFloat(tokenizer.nextToken());
					normal.posY = Float.parseFloat(tokenizer.nextToken());
					normal.posZ = Float.parseFloat(tokenizer.nextToken());
					normalVecList.add(normal);
				}
				if (currentLine.startsWith("f "))
				{
					if (!hasFaces) hasFaces = true;
					tokenizer = new StringTokenizer(currentLine);
					tokenizer.nextToken();
					// Only the first three vertex tokens of each face line are kept, so any vertex
					// after the third is dropped.
					faceTokens.add(tokenizer.nextToken());
					faceTokens.add(tokenizer.nextToken());
					faceTokens.add(tokenizer.nextToken());
				}
				currentLine = br.readLine();
			}
		}
		catch (IOException e)
		{
			// On a read error, parsing stops and the lines read so far are still turned into faces
			// below.
			e.printStackTrace();
		}
		finally
		{
			try { br.close(); } catch (IOException e) { e.printStackTrace(); }
		}
		// After expansion per face vertex, each of the three value lists is packed into a single
		// group.
		buildFaces(vertexList, texCoordVecList, normalVecList, faceTokens);
			tempValues = new float[positionValues.size()];
			slot = 0;
			while (slot < tempValues.length)
			{
				tempValues[slot] = positionValues.get(slot);
				slot++;
			}
			addPosition(tempValues);
			tempValues = new float[normalValues.size()];
			slot = 0;
			while (slot < tempValues.length)
			{
				tempValues[slot] = normalValues.get(slot);
				slot++;
			}
			addNormal(tempValues);
			tempValues = new float[texCoordValues.size()];
			slot = 0;
			while (slot < tempValues.length)
			{
				tempValues[slot] = texCoordValues.get(slot);
				slot++;
			}
			addTexCoord(tempValues);
			// Four 1.0 color values per vertex. For example, 6 position floats are 2 vertices,
			// giving 8 ones.
			tempValues = new float[(positionValues.size() / 3) * 4];
			slot = 0;
			while (slot < tempValues.length)
			{
				tempValues[slot] = 1.0f;
				slot++;
			}
			addColor(tempValues);
			textureIndex = 0;
	}
	
	public void buildFaces(ArrayList<Vector3> vertexList, ArrayList<Vector3> texCoordVecList, ArrayList<Vector3> normalVecList, ArrayList<String> faceTokens)
	{
		faceIndex = 0;
		while (faceIndex < faceTokens.size())
		{
			// StringTokenizer skips empty fields, so a token such as "3//5" yields only two
			// numbers and the third nextToken throws.
			tokenizer = new StringTokenizer(faceTokens.get(faceIndex), "/");
			// OBJ indices start at 1, hence the - 1; an index of 0 or past the list's end throws
			// IndexOutOfBoundsException.
			positionIndex = Integer.parseInt(tokenizer.nextToken());
			positionValues.add(vertexList.get(positionIndex - 1).posX);
			positionValues.add(vertexList.get(positionIndex - 1).posY);
			positionValues.add(vertexList.get(positionIndex - 1).posZ);
			normalIndex = Integer.parseInt(tokenizer.nextToken());
			normalValues.add(texCoordVecList.get(normalIndex - 1).posX);
			normalValues.add(texCoordVecList.get(normalIndex - 1).posY);
			normalValues.add(texCoordVecList.get(normalIndex - 1).posZ);
			texCoordIndex = Integer.parseInt(tokenizer.nextToken());
			texCoordValues.add(normalVecList.get(texCoordIndex - 1).posX);
			texCoordValues.add(normalVecList.get(texCoordIndex - 1).posY);
			texCoordValues.add(normalVecList.get(texCoordIndex - 1).posZ);
			faceIndex++;
		}
	}
	
	public void addPosition(float[] positions)
	{
		// Groups are only accepted before buildPositions has run; the flag lets the builders skip
		// a kind with no data.
		if (!positionsBuilt)
		{
			positionList.add(positions);
			hasPositions = true;
		}
	}
	
	protected void buildTexCoords()
	{
		if (!texCoordsBuilt && hasTexCoords)
		{
			// Same layout as buildPositions, continuing flatCount and indexCursor from whichever
			// kinds were built before.
			texCoordGroups = new float[texCoordList.size() + 1][];
			texCoordGroups[0] = new float[texCoordList.size()];
			texCoordGroupIndex = 1;
			while (texCoordGroupIndex < texCoordList.size() + 1)
			{
				texCoordGroups[texCoordGroupIndex] = texCoordList.get(texCoordGroupIndex - 1);
				indices[indexCursor] = flatCount;
				texCoordGroups[0][texCoordGroupIndex - 1] = indexCursor++;
				valueIndex = 0;
				while (valueIndex < texCoordGroups[texCoordGroupIndex].length)
				{
					flatList.add(texCoordGroups[texCoordGroupIndex][valueIndex]);
					flatCount++;
					valueIndex++;
				}
				texCoordGroupIndex++;
			}
			texCoordList = null;
			texCoordsBuilt = true;
		}		
	}
	
	public void addTexCoord(float[] texCoords)
	{
		if (!texCoordsBuilt)
		{
			texCoordList.add(texCoords);
			hasTexCoords = true;
		}
	}
	
	protected void buildNormals()
	{
		if (!normalsBuilt && hasNormals)
		{
			// Same layout as buildPositions; because normals are built last, their groups take the
			// final slots in indices.
			normalGroups = new float[normalList.size() + 1][];
			normalGroups[0] = new float[normalList.size()];
			normalGroupIndex = 1;
			while (normalGroupIndex < normalList.size() + 1)
			{
				normalGroups[normalGroupIndex] = normalList.get(normalGroupIndex - 1);
				indices[indexCursor] = flatCount;
				normalGroups[0][normalGroupIndex - 1] = indexCursor++;
				valueIndex = 0;
				while (valueIndex < normalGroups[normalGroupIndex].length)
				{
					flatList.add(normalGroups[normalGroupIndex][valueIndex]);
					flatCount++;
					valueIndex++;
				}
				normalGroupIndex++;
			}
			normalList = null;
			normalsBuilt = true;
		}		
	}
	
	public void addNormal(float[] normals)
	{
		if (!normalsBuilt)
		{
			normalList.add(normals);
			hasNormals = true;
		}
	}
	
	protected void buildColors()
	{
		if (!colorsBuilt && hasColors)
		{
			// Same layout as buildPositions; colors are built second, so their offsets follow the
			// position floats.
			colorGroups = new float[colorList.size() + 1][];
			colorGroups[0] = new float[colorList.size()];
			colorGroupIndex = 1;
			while (colorGroupIndex < colorList.size() + 1)
			{
				colorGroups[colorGroupIndex] = colorList.get(colorGroupIndex - 1);
				indices[indexCursor] = flatCount;
				colorGroups[0][colorGroupIndex - 1] = indexCursor++;
				valueIndex = 0;
				while (valueIndex < colorGroups[colorGroupIndex].length)
				{
					flatList.add(colorGroups[colorGroupIndex][valueIndex]);
					flatCount++;
					valueIndex++;
				}
				colorGroupIndex++;
			}
			colorList = null;
			colorsBuilt = true;
		}		
	}
	
	public void addColor(float[] colors)
	{
		if (!colorsBuilt)
		{
			colorList.add(colors);
			hasColors = true;
		}
	}
	
	protected void buildFlat()
	{
		if (!flatBuilt)
		{
			// Unboxes the accumulated Float list into a primitive array.
			flatVertices = new float[flatList.size()];
			vertexIndex = 0;
			while (vertexIndex < flatList.size())
			{
				flatVertices[vertexIndex] = flatList.get(vertexIndex);
				vertexIndex++;
			}
			
		}
		// The list is released even when the copy was skipped, so nothing can be added to it
		// afterwards.
		flatList = null;
		flatBuilt = true;
	}
	
	public void build()
	{
		// Must run before the builders because they write into indices, one slot per group of
		// every kind. All four lists must still exist here, so build runs once.
		indices = new int[positionList.size() + texCoordList.size() + normalList.size() + colorList.size()];
		// This order fixes the layout of flatVertices: positions, then colors, texture coordinates
		// and normals.
		buildPositions(); buildColors(); buildTexCoords(); buildNormals(); buildFlat();
		built = true;
	}
}
