/*
 * Collects models, scenes, textures, meshes and motion potions in pending lists, freezes them into
 * arrays in a fixed order, and uploads textures and vertex data to OpenGL ES 2.0 when the surface
 * is created. Models are unpacked first: their resources go back through the add methods, and
 * single shaders go to the shared ShaderRenderer. initialize does the CPU-side work once, and then
 * onSurfaceCreated, onSurfaceChanged, update and endFrame work on the scene at activeScene. Every
 * add method stops accepting items once its kind has been created, and each create method sets its
 * pending list to null.
 */
package sycamore.grove.stainedhearts.starfall;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.util.Log;

import java.util.ArrayList;

import sycamore.grove.stainedhearts.ShaderRenderer;
import sycamore.grove.stainedhearts.asset.Asset;
import sycamore.grove.stainedhearts.asset.AssetLoader;
import sycamore.grove.stainedhearts.asset.Mesh;
import sycamore.grove.stainedhearts.asset.MeshBuffer;
import sycamore.grove.stainedhearts.asset.MotionPotion;
import sycamore.grove.stainedhearts.asset.Shader;
import sycamore.grove.stainedhearts.asset.Shaders;
import sycamore.grove.stainedhearts.asset.Texture;

public class SceneRenderer {

    AssetLoader[]    models;
    RenderNode[]      scenes;
    Texture[]        textures;
    /**
     * meshes[i] and buffers[i] describe the same mesh, because createMeshes fills both arrays at
     * one index.
     */
    Mesh[]           meshes;
    MotionPotion[]   motionPotions;
    MeshBuffer[]     buffers;
    public Shader     vertexShader;
    public Shader     fragmentShader;

    ArrayList<AssetLoader> pendingModels = new ArrayList<>();
    ArrayList<RenderNode>   pendingScenes = new ArrayList<>();
    ArrayList<Texture>    pendingTextures = new ArrayList<>();
    ArrayList<Mesh>       pendingMeshes = new ArrayList<>();
    ArrayList<MotionPotion> pendingMotionPotions = new ArrayList<>();

    ShaderRenderer program = new ShaderRenderer();

    String tag;
    int[] textureIds, bufferIds;
    boolean debugMode;

    /**
     * Each kind has a queued flag set by its add method and a created flag; a create method runs
     * only when its kind was queued and not yet created.
     */
    boolean scenesCreated = false, scenesQueued = false;
    public boolean initialized = false;
    /**
     * Index into scenes, with no range check.
     */
    public int activeScene = 0;
    boolean modelsQueued = false, modelsCreated = false;
    public boolean texturesCreated = false, meshesCreated = false;
    public boolean motionPotionsCreated = false;
    boolean meshesQueued = false, motionPotionsQueued = false, texturesQueued = false;

    int sceneLoopIndex, bufferLoopIndex, meshLoopIndex, motionLoopIndex, modelLoopIndex, componentIndex;
    int textureLoopIndex, panLoopIndex;

    public void onSurfaceCreated() {
        program.buildProgram();

        // Runs on every surface creation, so each call generates new texture names and uploads
        // every texture again.
        if (initialized && texturesCreated){
            textureIds = new int[textures.length];
            GLES20.glGenTextures(textures.length, textureIds, 0);

            BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
            // With scaling off, BitmapFactory keeps the image at the size stored in the data
            // instead of scaling it for screen density.
            decodeOptions.inScaled = false;

            for (int i = 0; i < textures.length; i++){
                bitmap = BitmapFactory.decodeByteArray(textures[i].data, 0, textures[i].data.length);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureIds[i]);
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST);
                GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
                // The bitmap is recycled right after texImage2D, since GL keeps its own copy of
                // the pixels once the upload is done.
                bitmap.recycle();
                GLES20.glGenerateMipmap(GLES20.GL_TEXTURE_2D);
            }
        }

        int subIndex;
        if (initialized){
            bufferIds = new int[buffers.length];
            GLES20.glGenBuffers(buffers.length, bufferIds, 0);
            for (int i = 0; i < buffers.length; i++){
                GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, bufferIds[i]);
                // The size is in bytes, so a vertex buffer holding 300 floats uploads 1200 bytes.
                GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, buffers[i].vertexBuffer.capacity() * Float.BYTES, buffers[i].vertexBuffer, GLES20.GL_STATIC_DRAW);
                buffers[i].bufferId = bufferIds[i];
                // meshes[i] is the mesh that buffers[i] was made from in createMeshes.
                buffers[i].setOffsets(meshes[i].indices);
                if (texturesCreated)
                    buffers[i].textureId = textureIds[buffers[i].textureIndex];
                // sizes skips group 0, so for four position groups it holds the lengths of groups
                // 1, 2 and 3.
                buffers[i].sizes = new int[meshes[i].positionGroups.length-1];
                for (subIndex = 0; subIndex < meshes[i].positionGroups.length - 1; subIndex ++)
                    buffers[i].sizes[subIndex] = meshes[i].positionGroups[subIndex+1].length;

            }
            // Unbind
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);

            for (int i = 0; i < scenes.length; i++){
                // linkBuffers is called once per child here, but only the first call for each
                // scene loads buffers, because the scene sets shadersLinked.
                for (subIndex = 0; subIndex < scenes[i].children.length; subIndex++)
                    scenes[i].linkBuffers(buffers);
            }
        }
        // Reached even when not initialized, so scenes must already have been created.
        scenes[activeScene].onSurfaceCreated();
    }

    public synchronized void setTouch(float x, float y){
        // The touch is stored and passed as pan to every scene, not just the active one.
        touchX = x;
        touchY = y;
        for (panLoopIndex = 0; panLoopIndex < scenes.length; panLoopIndex++)
            scenes[panLoopIndex].setPan(x, y);
    }

    float touchX, touchY;

    public void update(long elapsedTime){
        if (initialized)
            scenes[activeScene].update(elapsedTime);
    }

    public void onSurfaceChanged(Context context, int width, int height) {
        // The viewport is set on the program before the active scene reacts to the new size.
        program.setViewport(width, height);
        scenes[activeScene].onSurfaceChanged(context, width, height);
    }

    public void addModel(AssetLoader model){
        // Models are accepted only until createModels runs; later ones are dropped, with a log
        // line in debug mode.
        if (!modelsCreated){
            pendingModels.add(model);
            modelsQueued = true;
        }
        if (modelsCreated && debugMode) Log.d(tag, "Scenes is aSuxLocked");
    }

    public void addMesh(Asset mesh){
        if (!meshesCreated){
            // The cast throws ClassCastException for an asset that is not a Mesh; the other add
            // methods cast the same way.
            pendingMeshes.add((Mesh)mesh);
            meshesQueued = true;
        }

        if (meshesCreated && debugMode) Log.d(tag, "Scenes is meshLocked");
    }

    public void addScene(RenderNode scene){
        if (!scenesCreated){
            pendingScenes.add(scene);
            scenesQueued = true;
        }

        if (scenesCreated && debugMode) Log.d(tag, "Scenes is scenesCreated");
    }

    public void setDebug(boolean debug, String tagLine){
        debugMode = debug;
        tag = tagLine;
        program.setDebug(debug, tagLine);
    }

    public void draw() {
        // Calls finish on the active scene, which releases its children; the drawing itself
        // happens in endFrame.
        scenes[activeScene].finish();
    }

    public void addMotionPotion(Asset motionPotion){
        if (!motionPotionsCreated){
            pendingMotionPotions.add((MotionPotion)motionPotion);
            motionPotionsQueued = true;
        }

        // We shouldn't be trying to add any motion potions after.
        if (motionPotionsCreated && debugMode) Log.d(tag, "Scenes is motionPotionLocked");
    }

    int sceneIndex, subIndex;

    public void attachProgram(){
        // Only kinds that have already been created are handled: the program becomes owner of each
        // buffer and texture and is attached to each scene.
        if (meshesCreated)
            for (sceneIndex = 0; sceneIndex < buffers.length; sceneIndex++)
                buffers[sceneIndex].setOwner(program);

        if (texturesCreated)
            for (sceneIndex = 0; sceneIndex < textures.length; sceneIndex ++)
                textures[sceneIndex].setOwner(program);

        if (scenesCreated)
            for (sceneIndex = 0; sceneIndex < scenes.length; sceneIndex++)
                scenes[sceneIndex].attach(program);
    }

    public void addTexture(Asset texture) {
        if (!texturesCreated){
            pendingTextures.add((Texture)texture);
            texturesQueued = true;
        }

        if (texturesCreated && debugMode) Log.d(tag, "Scenes is texturesLocked");
    }



    public void endFrame(){
        if (!initialized) return;
        scenes[activeScene].draw();
        // After the active scene draws, the array-buffer binding and the current program are reset
        // to 0.
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        GLES20.glUseProgram(0);
    }

    protected void bindMeshTextures(){
        if (!meshesQueued || !texturesCreated) return;
        // Must run after createTextures and before createMeshes: it reads the texture array by
        // each mesh's textureIndex, and createMeshes clears the pending list.
        // Meshes of a model without textures are left whole.
        for (meshLoopIndex = 0; meshLoopIndex < pendingMeshes.size(); meshLoopIndex++)
            pendingMeshes.get(meshLoopIndex).tessellate(textures[pendingMeshes.get(meshLoopIndex).textureIndex].width, textures[pendingMeshes.get(meshLoopIndex).textureIndex].height);

    }

    Bitmap bitmap;

    protected void createModels(){
        // Must run first in initialize, because it feeds each model's resources into addMesh,
        // addTexture and addMotionPotion, which stop accepting once their kinds are created.
        if (modelsCreated || !modelsQueued) return;
        models = new AssetLoader[pendingModels.size()];
        for (modelLoopIndex = 0; modelLoopIndex < pendingModels.size(); modelLoopIndex++){
            models[modelLoopIndex] = pendingModels.get(modelLoopIndex);
            models[modelLoopIndex].setDebug(debugMode, tag);
            models[modelLoopIndex].finish();
            for (componentIndex = 0; componentIndex < models[modelLoopIndex].resources.length; componentIndex ++){
                // Resources are routed by typeName; a name that matches none of the branches is
                // skipped.
                if (models[modelLoopIndex].resources[componentIndex].typeName.equals("MotionPotion")){
                    addMotionPotion(models[modelLoopIndex].resources[componentIndex]);
                }
                else if (models[modelLoopIndex].resources[componentIndex].typeName.equals("Mesh")){
                    addMesh(models[modelLoopIndex].resources[componentIndex]);
                }
                else if (models[modelLoopIndex].resources[componentIndex].typeName.equals("Texture")){
                    addTexture(models[modelLoopIndex].resources[componentIndex]);
                }
                else if (models[modelLoopIndex].resources[componentIndex].typeName.equals("Shader")){
                    // 'V' sets the vertex shader and 'F' the fragment shader, and continue skips
                    // the error log, so only other type values reach it.
                    if (((Shader)models[modelLoopIndex].resources[componentIndex]).type == 'V'){
                        vertexShader = (Shader)models[modelLoopIndex].resources[componentIndex];
                        program.setVertexShader(vertexShader);

                        continue;

                    }
                    else if (((Shader)models[modelLoopIndex].resources[componentIndex]).type == 'F'){
                        fragmentShader = (Shader)models[modelLoopIndex].resources[componentIndex];
                        program.setFragmentShader(fragmentShader);
                        continue;
                    }
                    if (debugMode) Log.d(tag, "Incorrect Shader");
                }
                else if (models[modelLoopIndex].resources[componentIndex].typeName.equals("Shaders")){
                    // Shaders resources are only logged, attributes first and then both sources,
                    // and are not given to the program; these logs ignore debugMode.
                    for (int i = 0; i < ((Shaders)models[modelLoopIndex].resources[componentIndex]).attributes.length; i ++){
                        Log.d(tag, "att: " + ((Shaders)models[modelLoopIndex].resources[componentIndex]).attributes[i]);
                    }
                    Log.d(tag, "vert: " + ((Shaders)models[modelLoopIndex].resources[componentIndex]).vertexSource);
                    Log.d(tag, "frag: " + ((Shaders)models[modelLoopIndex].resources[componentIndex]).fragmentSource);
                }
            }
        }

        pendingModels = null;
        modelsCreated = true;
    }

    protected void createMeshes() {
        if (meshesCreated || !meshesQueued) return;
        meshes = new Mesh[pendingMeshes.size()];
        buffers = new MeshBuffer[pendingMeshes.size()];
        for (bufferLoopIndex = 0; bufferLoopIndex < pendingMeshes.size(); bufferLoopIndex++){
            meshes[bufferLoopIndex] = pendingMeshes.get(bufferLoopIndex);
            // build is called on each mesh before its flatVertices go into a new MeshBuffer.
            meshes[bufferLoopIndex].build();
            buffers[bufferLoopIndex] = new MeshBuffer(meshes[bufferLoopIndex].flatVertices);
            // revision holds the buffer's own index in buffers.
            buffers[bufferLoopIndex].revision = bufferLoopIndex;
            buffers[bufferLoopIndex].label = meshes[bufferLoopIndex].label;
            // The buffer keeps the mesh's texture index, which later selects its GL texture.
            buffers[bufferLoopIndex].textureIndex = meshes[bufferLoopIndex].textureIndex;
            // Attribute slots 0 to 3 take group 0 of positions, texture coordinates, colors and
            // normals, in that order.
            buffers[bufferLoopIndex].attribValues[0] = meshes[bufferLoopIndex].positionGroups[0];
            buffers[bufferLoopIndex].attribValues[1] = meshes[bufferLoopIndex].texCoordGroups[0];
            buffers[bufferLoopIndex].attribValues[2] = meshes[bufferLoopIndex].colorGroups[0];
            buffers[bufferLoopIndex].attribValues[3] = meshes[bufferLoopIndex].normalGroups[0];

        }
        pendingMeshes = null;
        meshesCreated = true;
    }

    protected void createMotionPotions(){
        if (motionPotionsCreated || !motionPotionsQueued) return;

        motionPotions = new MotionPotion[pendingMotionPotions.size()];
        // Motion potions keep the order in which they were queued.
        for (motionLoopIndex = 0; motionLoopIndex < pendingMotionPotions.size(); motionLoopIndex++)
            motionPotions[motionLoopIndex] = pendingMotionPotions.get(motionLoopIndex);

        pendingMotionPotions = null;
        motionPotionsCreated = true;

    }

    protected void createTextures(){
        if (texturesCreated || !texturesQueued) return;

        textures = new Texture[pendingTextures.size()];
        for (textureLoopIndex = 0; textureLoopIndex < pendingTextures.size(); textureLoopIndex++)
            textures[textureLoopIndex] = pendingTextures.get(textureLoopIndex);

        pendingTextures = null;
        texturesCreated = true;
    }

    protected void createScenes() {
        if (scenesCreated || !scenesQueued) return;
        scenes = new RenderNode[pendingScenes.size()];
        // Scenes keep the order of addScene, so activeScene 0 is the first scene added.
        for (sceneLoopIndex = 0; sceneLoopIndex < pendingScenes.size(); sceneLoopIndex++)
            scenes[sceneLoopIndex] = pendingScenes.get(sceneLoopIndex);

        pendingScenes = null;
        scenesCreated = true;
    }

    public void initialize() {

        if (!initialized){
            // Order matters: models first so their resources join the other queues, textures
            // before bindMeshTextures, which reads them, that before createMeshes, which clears
            // pendingMeshes, and attachProgram after every create step.
            createModels();
            createScenes();
            createTextures();
            bindMeshTextures();
            createMeshes();
            createMotionPotions();
            attachProgram();
            // Reads each scene's children, so every scene must already have been built through
            // prepare; motionPotions is still null here if none were queued.
            for (bufferLoopIndex = 0; bufferLoopIndex < scenes.length; bufferLoopIndex++)
                for (subIndex = 0; subIndex < scenes[bufferLoopIndex].children.length; subIndex++)
                    scenes[bufferLoopIndex].children[subIndex].loadMotionPotions(motionPotions);

            // Set only after every step, so later calls do nothing, while update and endFrame
            // begin to act.
            initialized = true;
        }
    }

}
