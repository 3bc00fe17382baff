/*
 * Draws a panorama on the inside of a sphere as a wallpaper, with the camera at the origin turning
 * in response to wallpaper offsets, touches, an automatic scroll speed and the accelerometer.
 * Preference changes pick the image and derive the texture scale and offset, the look direction
 * and the field-of-view values from the panorama's full and cropped sizes. They then set
 * reloadAssets, so the next onDrawFrame unloads and reloads textures and meshes before it draws.
 * Each frame eases cameraOffset toward cameraOffsetDesired, builds the look vector in
 * updateCamera, and draws either one textured sphere or eight sliced meshes for a large custom
 * image. The preference, offset, touch, sensor and draw methods are synchronized on the renderer.
 */
package valrarix.photospherewp_free;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.view.MotionEvent;

import com.drew.imaging.ImageMetadataReader;
import com.drew.metadata.Metadata;
import com.drew.metadata.xmp.XmpDirectory;

import valrarix._engine30.AppContext;
import valrarix._engine30.BaseRenderer;
import valrarix._engine30.Camera;
import valrarix._engine30.GL20;
import valrarix._engine30.GL20ConfigChooser;
import valrarix._engine30.GlobalTime;
import valrarix._engine30.ShaderProgram;
import valrarix._engine30.SysLog;
import valrarix._engine30.Utility;
import valrarix._engine30.Vector3;

import java.io.InputStream;
import java.util.Map;

/**
 * Registers itself as a preference listener in the constructor and unregisters in onDestroy, so
 * the listener lives as long as the renderer.
 */
public final class IsolatedRenderer extends BaseRenderer implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Advanced once per frame; its delta drives every easing step and the auto-scroll.
     */
    protected final GlobalTime _time = new GlobalTime();
    protected Camera camera = new Camera(1);

    protected static final float CAMERA_FOV_PORTRAIT = 45.0f;
    protected static final float CAMERA_FOV_LANDSCAPE = 45.0f;
    protected static final float CAMERA_DISTANCE = 100.0f;
    /**
     * Scales the squared scroll setting per unit of time delta: a setting of 2 gives 4 * 0.0025 =
     * 0.01 offset per unit, and in seamless mode one unit of offset is a full turn.
     */
    protected static final float BASE_SPEED = 0.0025f;

    /**
     * Class specific fields
     */
    protected float cameraOffsetDesired = 0.0f;
    /**
     * Current horizontal offset, eased toward cameraOffsetDesired; 0.5 looks straight along
     * cameraCenterLook.
     */
    protected float cameraOffset = 0.0f;

    /**
     * Either the custom image path or a bundled drawable name; it also serves as the texture key
     * when binding.
     */
    private String pref_imageName = "";
    private boolean pref_useCustomImage = false;
    private boolean pref_customImage_IsLarge = false;
    private boolean pref_rotate360 = true;

    /**
     * True only when the cropped width equals the full panorama width; combined with
     * pref_rotate360 it decides seamless scrolling.
     */
    private boolean currentImageIsFullWidth = false;

    private boolean pref_userScroll = true;
    /**
     * Signed square of the scroll speed setting; zero turns auto-scroll off.
     */
    private int pref_scrollSpeed = 0;
    /**
     * While true, automatic scrolling is paused and only easing toward the desired offset happens.
     */
    private boolean touchInProgress = false;

    /**
     * Non-null only while a large custom image is shown; reused across reloads while its name
     * matches pref_imageName.
     */
    private PhotosphereLargeImage customLargeImage = null;
    /**
     * Offset and scale handed to the texoffset shader to place a cropped image within the full
     * panorama.
     */
    private Vector3 sphereSurfaceOffset = new Vector3(0, 0, 0);
    private Vector3 sphereSurfaceScale = new Vector3(1, 1, 1);

    /**
     * Eased copy of the normalized gravity Z, which tilts the view vertically.
     */
    private float lerpedGravityZ = 0.0f;
    /**
     * Half the image's horizontal span in degrees (the cropped fraction of 180); it bounds
     * non-seamless rotation.
     */
    private float cameraSwivelHorizontal = 90.0f;
    /**
     * Vertical margin in degrees left over after the camera's vertical FOV; also scales the tilt
     * drift.
     */
    private float cameraSwivelVertical = 15.0f;
    private boolean cameraSeamlessHorizontal = false;
    /**
     * Vertical FOV of the camera in degrees, a fraction of the image's vertical coverage of the
     * sphere.
     */
    private float cameraVerticalFOV = 80.0f;

    /**
     * The looked-up value multiplies the sphere's vertical FOV to give cameraVerticalFOV; half of
     * the remaining fraction becomes cameraSwivelVertical.
     */
    private static final float[] cameraFractionGraph = {
            //Fraction of the sphere's vertical FOV shown by the camera,
            //looked up by the image's vertical coverage of the sphere
            0.75f, 0.75f, 0.75f, 0.75f, 0.75f, 0.72f, 0.68f, 0.64f, 0.57f, 0.5f


    };

    /**
     * Look direction at offset 0.5 before tilt, with +Y forward and +Z up to match the up vector
     * in updateCamera.
     */
    private Vector3 cameraCenterLook = new Vector3(0, 1, 0);
    /**
     * Rebuilt from cameraCenterLook on every frame, so rotations never accumulate.
     */
    private Vector3 cameraFinalLook = new Vector3();

    /**
     * Parsed setting times 0.08; its sign sets the direction of tilt.
     */
    private float pref_accelDirMultiplier = 1.0f;

    /**
     * Normalized, so only the direction of gravity matters.
     */
    private Vector3 gravityOffset = new Vector3();

    /**
     * Set by preference and context changes and consumed at the start of onDrawFrame, so texture
     * and mesh loading happens inside the draw call.
     */
    private boolean reloadAssets = false;

    /**
     * The listener is registered first, then the handler runs with a null key to load every
     * setting, which works because the handler never reads the key.
     */
    public IsolatedRenderer() {
        // Fetch latest for settings
        SharedPreferences prefs =
                context.getSharedPreferences(VersionDefinition.SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        prefs.registerOnSharedPreferenceChangeListener(this);
        onSharedPreferenceChanged(
                prefs,
                null);
    }

    @Override
    public synchronized void onSharedPreferenceChanged(SharedPreferences prefs,
                                                       String key) {
        String sVal = prefs.getString("pref_acceldir", AppContext.getResourceString("pref_acceldir_def"));
        // For example a setting of "1" gives 0.08 and "-1" gives -0.08.
        pref_accelDirMultiplier = Float.parseFloat(sVal) * 0.08f;

        String newCustomImage = prefs.getString("pref_customimage", "");
        // With no custom image chosen yet, the bundled one is shown as though the option were off.
        boolean newUseCustomImage = prefs.getBoolean("pref_usecustomimage", false)
                && !newCustomImage.contentEquals("");
        boolean newCustomImageIsLarge = prefs.getBoolean("pref_customimage_islarge", false);
        boolean newRotate360 = prefs.getBoolean("pref_rotate360", true);
        String newImage = prefs.getString(
                "pref_bg",
                context.getResources().getString(R.string.pref_bg_def)
        );

        // Reload when the custom or large flag changes, or when the name that would be shown
        // differs from the current one; an empty bundled name keeps the current image.
        boolean updateImage = false;
        if (newUseCustomImage != pref_useCustomImage
                || newCustomImageIsLarge != pref_customImage_IsLarge
                || (newUseCustomImage
                && !newCustomImage.contentEquals(pref_imageName))
                || (!newUseCustomImage
                && !newImage.contentEquals("")
                && !newImage.contentEquals(pref_imageName))) {
            updateImage = true;
        }

        // Seamless mode depends on the full-width flag, which only changes when the image is
        // reloaded, so either trigger re-evaluates it.
        boolean updateSeamlessHorizontalScrolling = false;
        if (newRotate360 != pref_rotate360
                || updateImage) {
            updateSeamlessHorizontalScrolling = true;
        }

        // Stored only after the comparisons above, which needed the old values.
        pref_rotate360 = newRotate360;
        pref_useCustomImage = newUseCustomImage;
        pref_customImage_IsLarge = newCustomImageIsLarge;

        if (updateImage) {

            // Every reload while a custom image is in use takes this path, also one for a changed
            // large-image flag. Every other reload uses the bundled image name.
            if (pref_useCustomImage) {
                // For custom images the panorama geometry comes from stored preferences,
                // defaulting to an uncropped 1024 x 256 panorama.
                pref_imageName = newCustomImage;
                setCameraAndSphereForImage(
                        prefs.getInt("pref_fullpanowidthpixels", 1024),
                        prefs.getInt("pref_fullpanoheightpixels", 256),
                        prefs.getInt("pref_croppedareaimagewidthpixels", 1024),
                        prefs.getInt("pref_croppedareaimageheightpixels", 256),
                        prefs.getInt("pref_croppedarealeftpixels", 0),
                        prefs.getInt("pref_croppedareatoppixels", 0)
                );
            } else {
                // Provisional values for a bundled image: full width and full height with no crop;
                // precacheAssets may replace them once it has read the image's metadata.
                pref_imageName = newImage;

                //Sphere stuff
                sphereSurfaceScale.x = 1;
                sphereSurfaceScale.y = 1;
                sphereSurfaceOffset.x = 0;
                sphereSurfaceOffset.y = 0;
                SysLog.writeV("Image sphereSurfaceScale: " + sphereSurfaceScale);
                SysLog.writeV("Image sphereSurfaceOffset: " + sphereSurfaceOffset);

                //Camera stuff
                cameraCenterLook.set(0, 1, 0);
                SysLog.writeV("Sphere cameraCenterLook: " + cameraCenterLook);

                currentImageIsFullWidth = true;
                cameraSwivelHorizontal = 180.0f;
                SysLog.writeV("Sphere cameraSwivelHorizontal: " + cameraSwivelHorizontal);

                // The FOV is 180 times the fraction, and the swivel gets half of the rest; a
                // fraction of 0.5, for instance, would give a 90 degree FOV and a 45 degree
                // swivel.
                float cameraFractionFOV = Utility.floatFromGraph(1.0f, cameraFractionGraph, true);
                float sphereVerticalFOV = 180.0f;
                cameraVerticalFOV = sphereVerticalFOV * cameraFractionFOV;
                cameraSwivelVertical = sphereVerticalFOV * (1.0f - cameraFractionFOV) * 0.5f;
                SysLog.writeV("Sphere cameraVerticalFOV: " + cameraVerticalFOV);
                SysLog.writeV("Sphere cameraSwivelVertical: " + cameraSwivelVertical);
            }

            reloadAssets = true;
        }

        // Offsets are reset when the mode flips, because seamless mode accumulates deltas while
        // the other mode takes the launcher's absolute offset, so an old value would jump.
        if (updateSeamlessHorizontalScrolling) {
            boolean oldCameraSeamlessHorizontal = cameraSeamlessHorizontal;
            cameraSeamlessHorizontal = pref_rotate360 && currentImageIsFullWidth;
            if (oldCameraSeamlessHorizontal != cameraSeamlessHorizontal) {
                cameraOffsetDesired = 0.0f;
                cameraOffset = 0.0f;
            }
        }

        pref_userScroll = prefs.getBoolean("pref_user_scroll", true);
        // Clearing the touch flag lets auto-scroll resume when user scrolling is turned off
        // mid-touch.
        if (!pref_userScroll) {
            touchInProgress = false;
        }

        int scrollSpeed = 0;
        try {
            scrollSpeed = Integer.parseInt(prefs.getString(
                    "pref_scroll_speed",
                    "0"));
        } catch (Exception ex) {
            //Ignore bad parse
        }
        // The setting is squared with its sign kept, so -3 becomes -9 and 2 becomes 4; a bad parse
        // leaves 0, which disables auto-scroll.
        boolean negativeFlag = scrollSpeed < 0;
        pref_scrollSpeed = scrollSpeed * scrollSpeed;
        if (negativeFlag) {
            pref_scrollSpeed *= -1;
        }
    }

    @Override
    protected GL20ConfigChooser createConfigChooser() {
        return new GL20ConfigChooser(false);
    }

    @Override
    public float getRenderFrequencyMax() {
        return 30.0f;
    }

    @Override
    public void onDestroy() {
        SharedPreferences prefs =
                context.getSharedPreferences(VersionDefinition.SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        // Matches the registration made in the constructor.
        prefs.unregisterOnSharedPreferenceChangeListener(this);

        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public synchronized void onOffsetsChanged(float offsetX, float offsetY) {
        super.onOffsetsChanged(offsetX, offsetY);

        if (!cameraSeamlessHorizontal
                && pref_userScroll) {
            cameraOffsetDesired = offsetX;
        }
    }

    @Override
    public synchronized void onOffsetsDeltaChanged(float offsetDeltaX,
                                                   float offsetDeltaY) {
        super.onOffsetsDeltaChanged(offsetDeltaX, offsetDeltaY);

        if (cameraSeamlessHorizontal
                && pref_userScroll) {
            cameraOffsetDesired += offsetDeltaX;
        }
    }

    @Override
    public synchronized void onTouch(float xPos,
                                     float yPos,
                                     int type) {
        if (pref_userScroll) {
            switch (type) {
                case MotionEvent.ACTION_DOWN:
                    // Fall through
                case MotionEvent.ACTION_MOVE:
                    touchInProgress = true;
                    break;
                case MotionEvent.ACTION_UP:
                    // Fall through
                case MotionEvent.ACTION_CANCEL:
                    // Fall through
                default:
                    touchInProgress = false;
                    break;
            }
        } else {
            touchInProgress = false;
        }
    }

    /**
     * Begin render specific methods
     */

    @Override
    public synchronized void onDrawFrame() {
        _time.updateTime();
        float timeDelta = _time.sTimeDelta;

        // Assets reload before the camera update, so a new image's camera values and textures are
        // used in the same frame.
        checkReloadAssets();

        updateCamera(timeDelta);

        if (pref_useCustomImage
                && pref_customImage_IsLarge) {
            renderSplitSphere();
        } else {
            renderSphere();
        }
    }

    private void renderSphere() {
        // The texture is bound by the image name that precacheAssets loaded it under.
        ShaderProgram sp = rm.shaderManager.getProgram("texoffset");
        rm.bind(sp);

        sp.setUniform(34, sphereSurfaceScale);
        sp.setUniform(33, sphereSurfaceOffset);

        sp.setSample(15, 0);
        rm.texManager.bindTextureID(pref_imageName);

        rm.render(rm.meshManager.getMeshByName("sphere"));
    }

    /**
     * Four slices times top and bottom make eight draws, each binding its texture piece before
     * rendering the matching mesh.
     */
    private void renderSplitSphere() {
        ShaderProgram sp = rm.shaderManager.getProgram("simple");
        rm.bind(sp);

        for (int slice = 0; slice < 4; ++slice) {
            for (int num = 0; num < 2; ++num) {
                sp.setSample(15, 0);
                customLargeImage.bind(rm.texManager, num, slice);
                rm.render(rm.meshManager.getMeshByName(getSphereModel(num, slice)));
            }
        }
    }

    /**
     * Index 0 selects a top mesh, and the slice is shifted by two: slice 0 uses mesh 2, slice 1
     * uses mesh 3, slice 2 uses mesh 0, and slice 3 uses mesh 1.
     */
    private String getSphereModel(int bottom, int slice) {
        if (bottom == 0) {
            return "sphere_t_" + ((slice + 2) % 4);
        } else {
            return "sphere_b_" + ((slice + 2) % 4);
        }
    }

    /**
     * Chooses one of three moves, wraps the offsets, eases the tilt, and then builds the look
     * vector and the lens from the results.
     */
    protected synchronized void updateCamera(float timeDelta) {
        float lerpSpeed = timeDelta * 1.75f;

        float delta = cameraOffsetDesired - cameraOffset;

        // Once the offset has settled within 0.001 of its target and no touch is active, the view
        // turns at constant speed and the target follows it.
        if (cameraSeamlessHorizontal
                && pref_scrollSpeed != 0
                && !touchInProgress
                && !(Math.abs(delta) > 0.001f)) {
            //Auto scroll seamless
            delta = pref_scrollSpeed * BASE_SPEED * timeDelta;
            cameraOffset += delta;
            cameraOffsetDesired = cameraOffset;
        } else if (cameraSeamlessHorizontal
                && pref_scrollSpeed != 0
                && !touchInProgress
                && ((delta > 0 && pref_scrollSpeed > 0)
                || (delta < 0 && pref_scrollSpeed < 0))
                && Math.abs(delta * lerpSpeed) <= Math.abs(pref_scrollSpeed * BASE_SPEED * timeDelta)) {
            //Used to be lerping, but now the lerp is smaller than the ideal movement
            //Go by the ideal movement instead
            delta = pref_scrollSpeed * BASE_SPEED * timeDelta;
            cameraOffset += delta;
            cameraOffsetDesired = cameraOffset;
        } else {
            //Normal lerp
            delta *= lerpSpeed;
            cameraOffset += delta;
        }

        //Fix in case of negative values
        while (cameraOffsetDesired < 0
                && cameraOffset < 0) {
            cameraOffsetDesired += 1.0f;
            cameraOffset += 1.0f;
        }

        //Fix in case of values greater than one
        while (cameraOffsetDesired > 1
                && cameraOffset > 1) {
            cameraOffsetDesired -= 1.0f;
            cameraOffset -= 1.0f;
        }

        //Tilt
        delta = (gravityOffset.z - lerpedGravityZ) * lerpSpeed;
        lerpedGravityZ += delta;

        //Finally set the positions
        float cameraHorizontalFOV = (float) Camera.fovVerticalToHorizontal(cameraVerticalFOV, surfaceAspectRatio());
        // Outside seamless mode, the rotation reaches plus or minus (cameraSwivelHorizontal minus
        // this value) at offsets 0 and 1; with a swivel of 180 and a 60 degree full-width FOV, 15
        // is subtracted, giving 165.
        float halfHorizontalFOV = cameraHorizontalFOV * 0.55f;
        if (currentImageIsFullWidth) {
            halfHorizontalFOV = cameraHorizontalFOV * 0.25f;
        }

        cameraFinalLook.set(cameraCenterLook);
        //Vertical swivel and/or drift based on vertical and horizontal field of view
        float vertDriftFromSwivel = cameraSwivelVertical / 45.0f;
        cameraFinalLook.z += -lerpedGravityZ * pref_accelDirMultiplier * vertDriftFromSwivel;

        if (cameraSeamlessHorizontal) {
            // Offset 0.5 gives 0 degrees and 1.0 gives 180 degrees, so one unit of offset is a
            // full turn.
            float degrees = 360.0f * (cameraOffset - 0.5f);
            cameraFinalLook.rotateAroundZ(-degrees);
        } else {
            float degrees = (cameraSwivelHorizontal - halfHorizontalFOV) * (cameraOffset - 0.5f) * 2.0f;
            cameraFinalLook.rotateAroundZ(-degrees);
        }

        camera.setAspectRatio(surfaceAspectRatio());
        //Use vertical FOV for camera
        camera.setLensPerspective(
                (float) Camera.fovCircularToVertical(cameraVerticalFOV, surfaceAspectRatio()),
                1.0f,
                20.0f);
        // Sits at the sphere's centre and looks along cameraFinalLook, with +Z up.
        camera.setPositionAndLook(
                0, 0, 0,
                cameraFinalLook.x, cameraFinalLook.y, cameraFinalLook.z,
                0, 0, 1);
        rm.setCamera(camera);
    }

    @Override
    public synchronized void onAccelerometerChanged(Vector3 sensorAccelGravity, Vector3 sensorAccelImpulse) {
        gravityOffset.set(sensorAccelGravity);
        gravityOffset.normalize();
    }

    @Override
    public void onContextChanged() {
        super.onContextChanged();

        GL20.gl.glClearColor(1.0f, 0.0f, 0.0f, 1.0f);

        // Shaders are recreated for the new context, and reloadAssets makes the next frame reload
        // textures and meshes as well.
        rm.shaderManager.createProgram("simple", "simple_vs", "simple_ps");
        rm.shaderManager.createProgram("texoffset", "texoffset_vs", "texoffset_ps");

        reloadAssets = true;
    }

    private void checkReloadAssets() {
        // The flag is cleared only after precacheAssets returns.
        if (reloadAssets) {
            rm.texManager.unload();
            rm.meshManager.unload();

            if (customLargeImage != null) {
                customLargeImage.unload(rm.texManager);
            }

            precacheAssets();

            reloadAssets = false;
        }
    }

    private void precacheAssets() {
        // For a bundled image, reads the panorama's GPano XMP properties from its drawable
        // resource to replace the provisional full-sphere values.
        if (!pref_useCustomImage) {
            int imageID = AppContext.getResourceID(pref_imageName, "drawable");
            // A non-positive ID means no such drawable, which leaves the values set by the
            // preference handler.
            if (imageID > 0) {
                try {
                    InputStream is = AppContext.getResources().openRawResource(imageID);
                    Metadata metadata = ImageMetadataReader.readMetadata(is);
                    is.close();

                    // Counts the successfully parsed properties; a value that fails to parse is
                    // not counted.
                    int setPropertiesCount = 0;
                    int croppedAreaHeightPixels = 0;
                    int croppedAreaWidthPixels = 0;
                    int fullPanoHeightPixels = 0;
                    int fullPanoWidthPixels = 0;
                    int croppedAreaTopPixels = 0;
                    int croppedAreaLeftPixels = 0;
                    if (metadata != null) {
                        XmpDirectory xmpDirectory = metadata.getDirectory(XmpDirectory.class);
                        if (xmpDirectory != null) {
                            Map<String, String> xmpProperties = xmpDirectory.getXmpProperties();
                            if (xmpProperties != null) {
                                for (Map.Entry<String, String> entry : xmpProperties.entrySet()) {
                                    if (TextUtils.equals(entry.getKey(), "GPano:CroppedAreaImageHeightPixels")) {
                                        try {
                                            croppedAreaHeightPixels = Integer.parseInt(entry.getValue());
                                            ++setPropertiesCount;
                                        } catch (Exception e) {
                                            //Suppress exception
                                        }
                                    } else if (TextUtils.equals(entry.getKey(), "GPano:CroppedAreaImageWidthPixels")) {
                                        try {
                                            croppedAreaWidthPixels = Integer.parseInt(entry.getValue());
                                            ++setPropertiesCount;
                                        } catch (Exception e) {
                                            //Suppress exception
                                        }
                                    } else if (TextUtils.equals(entry.getKey(), "GPano:FullPanoHeightPixels")) {
                                        try {
                                            fullPanoHeightPixels = Integer.parseInt(entry.getValue());
                                            ++setPropertiesCount;
                                        } catch (Exception e) {
                                            //Suppress exception
                                        }
                                    } else if (TextUtils.equals(entry.getKey(), "GPano:FullPanoWidthPixels")) {
                                        try {
                                            fullPanoWidthPixels = Integer.parseInt(entry.getValue());
                                            ++setPropertiesCount;
                                        } catch (Exception e) {
                                            //Suppress exception
                                        }
                                    } else if (TextUtils.equals(entry.getKey(), "GPano:CroppedAreaTopPixels")) {
                                        try {
                                            croppedAreaTopPixels = Integer.parseInt(entry.getValue());
                                            ++setPropertiesCount;
                                        } catch (Exception e) {
                                            //Suppress exception
                                        }
                                    } else if (TextUtils.equals(entry.getKey(), "GPano:CroppedAreaLeftPixels")) {
                                        try {
                                            croppedAreaLeftPixels = Integer.parseInt(entry.getValue());
                                            ++setPropertiesCount;
                                        } catch (Exception e) {
                                            //Suppress exception
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // With any property missing, all are zeroed, so setCameraAndSphereForImage
                    // falls back to its 1024 x 256 default.
                    if (setPropertiesCount != 6) {
                        //All must be set to be considered a valid photosphere
                        croppedAreaHeightPixels = 0;
                        croppedAreaWidthPixels = 0;
                        fullPanoHeightPixels = 0;
                        fullPanoWidthPixels = 0;
                        croppedAreaTopPixels = 0;
                        croppedAreaLeftPixels = 0;
                    }

                    setCameraAndSphereForImage(
                            fullPanoWidthPixels,
                            fullPanoHeightPixels,
                            croppedAreaWidthPixels,
                            croppedAreaHeightPixels,
                            croppedAreaLeftPixels,
                            croppedAreaTopPixels
                    );

                    // The provisional full width may not hold, so seamless scrolling is decided
                    // again, its offsets restarting at zero as in onSharedPreferenceChanged.
                    if (cameraSeamlessHorizontal != (pref_rotate360 && currentImageIsFullWidth)) {
                        cameraSeamlessHorizontal = !cameraSeamlessHorizontal;
                        cameraOffsetDesired = 0.0f;
                        cameraOffset = 0.0f;
                    }

                } catch (Exception e) {
                    //Ignore bad images
                }
            }
        }

        if (pref_useCustomImage
                && pref_customImage_IsLarge) {
            // A new large image object is made only when the name changed; load runs on every
            // reload because the texture manager was just unloaded.
            if (customLargeImage == null
                    || !TextUtils.equals(customLargeImage.getName(), pref_imageName)) {
                customLargeImage = new PhotosphereLargeImage(pref_imageName);
            }

            customLargeImage.load(rm.texManager, true);
        } else {
            // Drops the large image and loads the single sphere mesh, plus the texture under the
            // image name.
            customLargeImage = null;
            rm.meshManager.createMeshFromFile("sphere");
            rm.texManager.loadTextureFromPath(
                    pref_imageName,
                    false,
                    true);
        }
    }

    /**
     * Maps the panorama geometry to shader values and camera limits. For example, full 4000 x 2000
     * and cropped 4000 x 1000 at left 0, top 500 gives scale (1, 2), offset (0, -0.25), no
     * vertical or horizontal turn, full width, a horizontal swivel of 180, and a sphere vertical
     * FOV of 90.
     */
    private void setCameraAndSphereForImage(float fullWidth,
                                            float fullHeight,
                                            float croppedWidth,
                                            float croppedHeight,
                                            float xOffset,
                                            float yOffset) {
        // Any zero size switches to the default geometry, which also avoids division by zero
        // below.
        if (fullWidth == 0
                || fullHeight == 0
                || croppedWidth == 0
                || croppedHeight == 0) {
            //Bad image loaded, use default
            fullWidth = 1024.0f;
            fullHeight = 256.0f;
            croppedWidth = 1024.0f;
            croppedHeight = 256.0f;
            xOffset = 0.0f;
            yOffset = 0.0f;
        }

        // Split large images are drawn with the simple shader, so scale and offset stay at
        // identity.
        if (pref_customImage_IsLarge) {
            //Not used on large images
            sphereSurfaceScale.x = 1;
            sphereSurfaceScale.y = 1;
            sphereSurfaceOffset.x = 0;
            sphereSurfaceOffset.y = 0;
        } else {
            // The scale is full over cropped, and the offset is the negative fraction of the
            // crop's start.
            sphereSurfaceScale.x = 1.0f / (croppedWidth / fullWidth);
            sphereSurfaceScale.y = 1.0f / (croppedHeight / fullHeight);
            sphereSurfaceOffset.x = xOffset / fullWidth * -1.0f;
            sphereSurfaceOffset.y = yOffset / fullHeight * -1.0f;
        }

        SysLog.writeV("Image Data: FullWidth = " + fullWidth + "    CroppedWidth = " + croppedWidth + "    xOffset = " + xOffset);
        SysLog.writeV("Image Data: FullHeight = " + fullHeight + "    CroppedHeight = " + croppedHeight + "    yOffset = " + yOffset);
        SysLog.writeV("Image sphereSurfaceScale: " + sphereSurfaceScale);
        SysLog.writeV("Image sphereSurfaceOffset: " + sphereSurfaceOffset);
        SysLog.writeV("Image is split large: " + pref_customImage_IsLarge);

        //Vertical look is dependant on where the cropped image is within the full pano
        cameraCenterLook.set(0, 1, 0);
        // The crop's centre is mapped to -1..1 of the panorama height; a 1000-pixel crop at the
        // top of 2000 has its centre at 500, giving -0.5 and a 45 degree rotation about X.
        float camRotVertical = yOffset + (croppedHeight * 0.5f);
        camRotVertical = (camRotVertical / fullHeight) - 0.5f;
        camRotVertical *= 2.0f;
        cameraCenterLook.rotateAroundX(-90.0f * camRotVertical);

        //Horizontal look is dependant on where the cropped image is within the full pano
        float camRotHorizontal = xOffset + (croppedWidth * 0.5f);
        camRotHorizontal = (camRotHorizontal / fullWidth) - 0.5f;
        camRotHorizontal *= 2.0f;
        cameraCenterLook.rotateAroundZ(-180.0f * camRotHorizontal);
        SysLog.writeV("Sphere cameraCenterLook: " + cameraCenterLook);

        // An exact equality test, so even a one-pixel crop disables full width.
        currentImageIsFullWidth = (croppedWidth == fullWidth);
        cameraSwivelHorizontal = (croppedWidth / fullWidth) * 180.0f;
        SysLog.writeV("Sphere cameraSwivelHorizontal: " + cameraSwivelHorizontal);

        // Vertical coverage of the sphere: 1000 of 2000 pixels is 0.5, which gives 90 degrees.
        float sphereVerticalFraction = (croppedHeight / fullHeight);
        float cameraFractionFOV = Utility.floatFromGraph(sphereVerticalFraction, cameraFractionGraph, true);
        float sphereVerticalFOV = (croppedHeight / fullHeight) * 180.0f;

        //Discount the zooming for the swivel
        cameraVerticalFOV = sphereVerticalFOV * cameraFractionFOV;
        cameraSwivelVertical = sphereVerticalFOV * (1.0f - cameraFractionFOV) * 0.5f;

        SysLog.writeV("Sphere cameraVerticalFOV: " + cameraVerticalFOV);
        SysLog.writeV("Sphere cameraSwivelVertical: " + cameraSwivelVertical);
    }
}
