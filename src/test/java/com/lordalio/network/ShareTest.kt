/*
 * After one invite, ShareActivity shows the invite and honey counts, the code, and a QR code of
 * the share link. The copy control puts the link with a greeting on the clipboard, and the rules
 * text opens FreeActivity. With no stored link, updateQR falls back to the avatar image.
 */
package com.lordalio.network

import android.content.ClipboardManager
import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.widget.ImageView
import android.widget.TextView
import com.lordalio.network.ui.CommUrlApi
import com.lordalio.network.ui.FreeActivity
import com.lordalio.network.ui.ShareActivity
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * Native graphics mode draws real bitmaps, which the QR decoding below needs as pixel data.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ShareTest : AppTest() {
    @Test
    fun codeQrLinkCountsAndRules() {
        val main = launchWithInfo()
        val code = kv("code")
        // Another device's first request with this device's code is an invitation.
        URL("$base/api/info?deviceid=friend&recomm_code=$code").readBytes()
        click(main, "好友分享")
        val share = follow(ShareActivity::class.java)
        await("counts") { texts(share).contains("成功邀请1人,拥有10罐蜂蜜") }
        assertTrue(texts(share).contains(code))
        // The QR image is taken as the widest bitmap among the image views, so the smaller logo is
        // not picked.
        val qr = views(share).filterIsInstance<ImageView>().mapNotNull { (it.drawable as? BitmapDrawable)?.bitmap }.maxByOrNull { it.width }!!
        val pixels = IntArray(qr.width * qr.height)
        qr.getPixels(pixels, 0, qr.width, 0, 0, qr.width, qr.height)
        // ZXing reads the ARGB pixels through a hybrid binarizer, and the decoded text must be the
        // share link ending in the code.
        val decoded = QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(qr.width, qr.height, pixels))))
        assertEquals("$base/s/$code", decoded.text)

        // The copy control is found as the clickable TextView with no text.
        views(share).filterIsInstance<TextView>().first { it.text.isEmpty() && it.hasOnClickListeners() }.performClick()
        val clip = (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text
        assertEquals("一起来用蜜蜂加速器 $base/s/$code", clip.toString())
        assertEquals("专属链接已复制，在微信和微博中与朋友一起分享", latestDialogText())

        click(share, texts(share).first { it.startsWith("每成功邀请") })
        assertEquals(FreeActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        // The link the screen used is stored as api_share, which updateQR reads again below.
        assertEquals("$base/s/$code", CommUrlApi.getLocalKV(share, "api_share"))

        // A link that is gone after one was drawn: the code can't be encoded, and the logo shows instead.
        val qrView = views(share).filterIsInstance<ImageView>().first { (it.drawable as? BitmapDrawable)?.bitmap === qr }
        CommUrlApi.setLocalKV(share, "api_share", "")
        share.updateQR()
        // The avatar resource's width marks the fallback image.
        val logo = BitmapFactory.decodeResource(share.resources, R.drawable.avatar)
        assertEquals(logo.width, (qrView.drawable as BitmapDrawable).bitmap.width)
    }
}
