/*
 * Tests the image_format channel by calling its methods as Dart does through Host, each with a
 * HashMap of named arguments. Each test checks the reply's value or error code, and any file
 * written under the app's cache dir. photo() writes a JPEG with a red left half and a blue right
 * half and a chosen EXIF orientation. decode() and assertColor() read the output back, with a
 * colour tolerance for JPEG loss. The tests cover version strings from system properties, size
 * probing, raw RGBA encoding, watermark composing, JPEG conversion and content URI copying.
 */
package com.calrolin.thw4

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.media.ExifInterface
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowSystemProperties
import java.io.ByteArrayOutputStream
import java.io.File
import kotlin.math.abs

@RunWith(RobolectricTestRunner::class)
class ImageFormatTest {
    /**
     * JUnit builds a new instance for each test, so each test gets its own set-up MainActivity and
     * Host.
     */
    private val host = Host(Robolectric.buildActivity(MainActivity::class.java).setup().get())
    private val dir = host.app.cacheDir

    /**
     * The arguments always arrive as a map; with no pairs it is an empty map, not null.
     */
    private fun call(method: String, vararg args: Pair<String, Any?>) = host.call(IMAGE, method, hashMapOf(*args))

    /**
     * Quality 100 keeps PNG exact, so the overlay's clear and opaque pixels survive; JPEG stays
     * lossy even at 100.
     */
    private fun encode(bitmap: Bitmap, format: Bitmap.CompressFormat = Bitmap.CompressFormat.PNG) =
        ByteArrayOutputStream().also { bitmap.compress(format, 100, it) }.toByteArray()

    /** A width x height image, its left half red and its right half blue, as a JPEG with that EXIF orientation. */
    private fun photo(width: Int, height: Int, orientation: Int = ExifInterface.ORIENTATION_NORMAL): String {
        // Columns below width / 2 are red: for a width of 40, x 0 to 19 are red and x 20 to 39 are
        // blue.
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply {
            for (x in 0 until width) for (y in 0 until height) setPixel(x, y, if (x < width / 2) Color.RED else Color.BLUE)
        }
        // Every call writes the same photo.jpg, so a later call replaces the file an earlier path
        // points at.
        val file = File(dir, "photo.jpg").apply { writeBytes(encode(bitmap, Bitmap.CompressFormat.JPEG)) }
        // The tag is written after encoding, so the stored pixels stay unturned and only a reader
        // that honours the tag sees the turn.
        ExifInterface(file.path).apply { setAttribute(ExifInterface.TAG_ORIENTATION, "$orientation") }.saveAttributes()
        return file.path
    }

    /**
     * A file the decoder cannot read fails the test here with a NullPointerException.
     */
    private fun decode(path: String) = BitmapFactory.decodeFile(path)!!

    /**
     * Red, green and blue must each differ by less than 40, and alpha is ignored: 0xF00010 passes
     * as red, since its red differs by 15, green by 0 and blue by 16.
     */
    private fun assertColor(expected: Int, actual: Int) = assertTrue(
        "${Integer.toHexString(actual)} is not ${Integer.toHexString(expected)}",
        listOf(Color::red, Color::green, Color::blue).all { abs(it(expected) - it(actual)) < 40 },
    )

    @Test
    fun versionsComeFromSystemProperties() {
        // With no manufacturer and no properties set, both methods reply with a null value rather
        // than an error.
        assertNull(call("getEmuiVersion").value)
        assertNull(call("getHarmonyOsVersion").value)
        ShadowBuild.setManufacturer("HUAWEI")
        ShadowSystemProperties.override("ro.build.version.emui", "EmotionUI_12.0.0")
        assertEquals("EmotionUI_12.0.0", call("getEmuiVersion").value)
        // The EMUI property alone yields no HarmonyOS version.
        assertNull(call("getHarmonyOsVersion").value)

        ShadowSystemProperties.override("ro.build.ohos.devicetype", "phone")
        ShadowSystemProperties.override("ro.huawei.build.display.id", "NOH-AN00 3.0.0.168(C00E160R2P2)")
        // The version is the dotted part of the display id, taken between the space and the
        // parenthesis.
        assertEquals("3.0.0.168", call("getHarmonyOsVersion").value)
        ShadowSystemProperties.override("ro.build.version.harmony", "2.0.0")
        // Each property set from here on wins over the earlier source: the harmony version wins
        // over the display id, and the platform version wins over both.
        assertEquals("2.0.0", call("getHarmonyOsVersion").value)
        ShadowSystemProperties.override("hw_sc.build.platform.version", "4.2.0")
        assertEquals("4.2.0", call("getHarmonyOsVersion").value)
        // Once these HarmonyOS properties are set, the EMUI version is null even though its
        // property is still there.
        assertNull(call("getEmuiVersion").value)
    }

    @Test
    fun probeSwapsTheSidesForATurnedPhoto() {
        assertEquals(mapOf("width" to 40, "height" to 30), call("probeImageDimensions", "sourcePath" to photo(40, 30)).value)
        val turned = photo(40, 30, ExifInterface.ORIENTATION_ROTATE_90)
        // Only the EXIF tag says ROTATE_90, yet the sides come back swapped: 40x30 is reported as
        // 30 wide and 40 high.
        assertEquals(mapOf("width" to 30, "height" to 40), call("probeImageDimensions", "sourcePath" to turned).value)
        val unreadable = File(dir, "notes.txt").apply { writeText("no image") }.path
        // A file that exists but is no image fails as a probe error, while a blank path is
        // rejected as INVALID_ARGS.
        assertEquals("PROBE_IMAGE_FAILED", call("probeImageDimensions", "sourcePath" to unreadable).error)
        assertEquals("INVALID_ARGS", call("probeImageDimensions", "sourcePath" to "").error)
    }

    @Test
    fun encodeRawRgbaWritesTheTurnedPixels() {
        // 800x8 pixels in R,G,B,A order: the left half red, the right half blue.
        val rgba = ByteArray(800 * 8 * 4) { i ->
            val red = (i / 4) % 800 < 400
            // Byte i belongs to pixel i / 4 and channel i % 4, and -1 is the byte 0xFF. For
            // example, i = 1602 is pixel 400 in row 0, which is blue, and channel 2, so it gets
            // 0xFF.
            when (i % 4) { 0 -> if (red) -1 else 0; 2 -> if (red) 0 else -1; 3 -> -1; else -> 0 }
        }
        val dest = File(dir, "raw.jpg").path
        // One quarter turn makes 800x8 into 8x800. Red, the left half, ends up at the top, so the
        // turn is clockwise.
        val reply = call("encodeRawRgbaToJpeg", "rgbaBytes" to rgba, "width" to 800, "height" to 8, "destPath" to dest, "quarterTurns" to 1)
        val value = reply.value as Map<*, *>
        assertEquals(dest, value["path"])
        val jpeg = decode(dest)
        assertEquals(listOf(8, 800), listOf(jpeg.width, jpeg.height))
        assertColor(Color.RED, jpeg.getPixel(4, 2))
        assertColor(Color.BLUE, jpeg.getPixel(4, 780))
        val thumbnail = value["thumbnail"] as ByteArray
        // The thumbnail of the 8x800 result decodes 400 pixels high.
        assertEquals(400, BitmapFactory.decodeByteArray(thumbnail, 0, thumbnail.size).height)

        // A height of 9 needs 800*9*4 bytes, but only 800*8*4 are given. Leaving out quarterTurns
        // is allowed.
        val short = call("encodeRawRgbaToJpeg", "rgbaBytes" to rgba, "width" to 800, "height" to 9, "destPath" to dest)
        assertEquals("INVALID_ARGS", short.error)
    }

    @Test
    fun composeWatermarkUprightsCropsOverlaysAndTurns() {
        // The overlay's right half is opaque green, its left half clear.
        val overlay = Bitmap.createBitmap(30, 40, Bitmap.Config.ARGB_8888).apply {
            // On the upright 300x400 output, the overlay's clear half lets the photo show at x 75,
            // and its green half shows at x 225.
            for (x in 15 until 30) for (y in 0 until 40) setPixel(x, y, Color.GREEN)
        }
        // ROTATE_90 makes the 400x300 photo upright as 300x400: its red left half becomes the top
        // 200 rows.
        val source = photo(400, 300, ExifInterface.ORIENTATION_ROTATE_90)
        // The out folder does not exist beforehand, so the decode below passes only if the method
        // creates it.
        val dest = File(dir, "out/marked.jpg").path
        fun compose(vararg args: Pair<String, Any?>) =
            call("composeWatermark", "sourcePath" to source, "overlayPng" to encode(overlay), "destPath" to dest, *args)

        val upright = compose("targetAspectRatio" to 0.75).value as Map<*, *>
        // The target 0.75 equals 300/400, so nothing is cropped, and the capture size is the
        // upright source size.
        assertEquals(listOf(300, 400), listOf(upright["captureWidth"], upright["captureHeight"]))
        decode(dest).let {
            assertEquals(listOf(300, 400), listOf(it.width, it.height))
            assertColor(Color.RED, it.getPixel(75, 50))
            assertColor(Color.BLUE, it.getPixel(75, 350))
            assertColor(Color.GREEN, it.getPixel(225, 50))
        }
        assertTrue((upright["thumbnail"] as ByteArray).isNotEmpty())

        compose("targetAspectRatio" to 0.75, "quarterTurns" to 1)
        decode(dest).let {
            // A quarter turn of 300x400 gives 400x300. The red top goes to the right side, x above
            // 199, so (349, 75) is red.
            assertEquals(listOf(400, 300), listOf(it.width, it.height))
            assertColor(Color.RED, it.getPixel(349, 75))
        }

        val square = compose("targetAspectRatio" to 1.0).value as Map<*, *>
        // The capture size stays the upright 300x400 even though the file is cropped to a square,
        // 50 rows off the top and bottom.
        assertEquals(listOf(300, 400), listOf(square["captureWidth"], square["captureHeight"]))
        decode(dest).let {
            assertEquals(listOf(300, 300), listOf(it.width, it.height))
            assertColor(Color.RED, it.getPixel(75, 10)) // the crop keeps the middle: red runs to y 150
            assertColor(Color.BLUE, it.getPixel(75, 290))
        }

        val capped = compose("maxOutputPixels" to 30_000).value as Map<*, *>
        // Without a target ratio, the 120,000-pixel capture is cut to the 30,000 cap: each side is
        // halved, giving 150x200, exactly 30,000.
        assertEquals(listOf(150, 200), listOf(capped["captureWidth"], capped["captureHeight"]))

        assertEquals("WATERMARK_COMPOSE_FAILED", call("composeWatermark", "sourcePath" to "$dir/none.jpg", "overlayPng" to encode(overlay), "destPath" to dest).error)
        // Without overlayPng the call fails on its arguments, before any compose work.
        assertEquals("INVALID_ARGS", call("composeWatermark", "sourcePath" to source, "destPath" to dest).error)
    }

    @Test
    fun convertToJpegReencodesWhatTheDecoderReads() {
        val png = File(dir, "shot.png").apply { writeBytes(encode(Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) })) }
        val dest = File(dir, "shot.jpg").path
        assertEquals(dest, call("convertToJpeg", "sourcePath" to png.path, "destPath" to dest).value)
        // A JPEG starts with the bytes FF D8; the mask turns the signed bytes into 0 to 255.
        assertEquals(listOf(0xFF, 0xD8), File(dest).readBytes().take(2).map { it.toInt() and 0xFF })
        assertColor(Color.BLUE, decode(dest).getPixel(4, 3))
        // A missing source fails as a conversion error, not as an argument error.
        assertEquals("CONVERT_FAILED", call("convertToJpeg", "sourcePath" to "$dir/none.heic", "destPath" to dest).error)
    }

    @Test
    fun copyContentUriToFileCopiesOnlyContentItCanOpen() {
        val uri = Uri.parse("content://media/external/images/media/7")
        // The resolver serves these bytes only for this exact URI.
        shadowOf(host.app.contentResolver).registerInputStream(uri, "photo bytes".byteInputStream())
        val dest = File(dir, "copy/7.jpg")
        // The reply is the absolute path, and the missing copy folder is created.
        assertEquals(dest.absolutePath, call("copyContentUriToFile", "uri" to "$uri", "destPath" to dest.path).value)
        assertEquals("photo bytes", dest.readText())

        // A file: URI is refused as INVALID_URI before anything is opened.
        assertEquals("INVALID_URI", call("copyContentUriToFile", "uri" to "file:///sdcard/a.jpg", "destPath" to dest.path).error)
        val lost = File(dir, "copy/8.jpg")
        assertEquals("CONTENT_URI_COPY_FAILED", call("copyContentUriToFile", "uri" to "content://media/none/8", "destPath" to lost.path).error)
        // A content URI with nothing registered fails and leaves no file at the destination.
        assertFalse(lost.exists())
    }

    private companion object {
        /**
         * The channel name must match the one MainActivity registers.
         */
        const val IMAGE = "com.calrolin.thw4/image_format"
    }
}
