package com.norlafen.daniApp.activites.order

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.Drawable
import android.net.Uri
import android.widget.EditText
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.location.LocationListener
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.StorageReference
import com.google.firebase.storage.UploadTask
import com.norlafen.daniApp.R
import com.norlafen.daniApp.classes.BaseActivity
import com.norlafen.daniApp.models.OrderData
import com.norlafen.daniApp.utils.Constants
import com.norlafen.daniApp.utils.RealTimeDataBase
import com.norlafen.daniApp.utils.asString_
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.util.Date
import java.util.HashMap
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

class OrderChatActivity : BaseActivity(), GoogleApiClient.ConnectionCallbacks,
GoogleApiClient.OnConnectionFailedListener, LocationListener {
    lateinit var orderData: OrderData
    lateinit var storage: FirebaseStorage
    private var storageRef: StorageReference? = null
    private var imgFile: File? = null

    private fun uploadImage(result: Uri) {
        val bitmap =
            BitmapFactory.decodeStream(contentResolver.openInputStream(result))
        val msgToSend: HashMap<String, Any> = HashMap()
        // The text is read now, so edits made while the upload runs are not sent.
        val msg: String = findViewById<EditText>(R.id.msgTxt).text.toString()
        // With no last path segment, nothing is uploaded and no message is sent. The segment is
        // also the storage object name, so a repeated name overwrites the earlier object.
        val logoRef = result.lastPathSegment?.let { storageRef!!.child(it) }
        // Each failure starts uploadImage again from the same Uri, re-decoding the bitmap and
        // re-reading the text box, with no retry count.
        logoRef?.putFile(result)
            ?.addOnFailureListener(OnFailureListener { uploadImage(result) })
            ?.addOnSuccessListener(OnSuccessListener<UploadTask.TaskSnapshot> { taskSnapshot ->
                val urlTask = taskSnapshot.storage.downloadUrl
                // The download URL task is checked without waiting for it, so "img" is set only if
                // that task has already finished successfully; otherwise the message is sent
                // without it.
                if (urlTask.isSuccessful) {
                    val downloadUrl = urlTask.result.toString()

                    msgToSend["img"] = downloadUrl
                }
                // An empty text is left out of the realtime message, but the multipart text part
                // below is still sent, possibly empty.
                if (msg.length > 0) {
                    msgToSend["msg"] = msg
                }
                // Both ids stay 0 when the order has no provider.
                var fromId = 0
                var toId = 0
                if (orderData.provider != null) {
                    if (sp!!.getString(Constants.userType) == "driver") {
                        fromId = sp!!.getInt(Constants.userID)
                        toId = orderData.user.id
                    } else {
                        fromId = orderData.user.id
                        toId = sp!!.getInt(Constants.userID)
                    }
                }
                msgToSend["created"] = Date().asString_()
                msgToSend["sender"] = fromId
                msgToSend["to"] = toId
                // The message goes both to the realtime database and, through
                // Constants.addNewMessage, as a multipart request.
                RealTimeDataBase.createNewMsg(
                    orderData.user.id,
                    orderData.id,
                    msgToSend
                )
                val img = RequestBody.create(
                    MediaType.parse("image/*"),
                    Constants.BitMapToString_(bitmap)
                )
                val filePart =
                    MultipartBody.Part.createFormData("image", "chatImage", img)
                val message = RequestBody.create(
                    MediaType.parse("text/plain"),
                    msg
                )
                Constants.addNewMessage(applicationContext, orderData.id, message, filePart)
            })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 111 && resultCode == Activity.RESULT_OK) {
            val result = data!!.data
            // The upload is started before the cache copy below and reads the Uri on its own.
            uploadImage(result!!)
            try {
                val chatImage: Bitmap =
                    BitmapFactory.decodeStream(contentResolver.openInputStream(result))
                // The fixed name means each picked image overwrites the previous cache file.
                imgFile = File(applicationContext.cacheDir, "imgFile.png")
                imgFile!!.createNewFile()
                val bos = ByteArrayOutputStream()
                // PNG is lossless, so the quality value 80 has no effect.
                chatImage.compress(Bitmap.CompressFormat.PNG, 80, bos)
                val bitMap = bos.toByteArray()
                val fos = FileOutputStream(imgFile)
                fos.write(bitMap)
                fos.flush()
                fos.close()
            } catch (e: FileNotFoundException) {
                e.printStackTrace()
            }


        }
        if (requestCode == 1100 && resultCode == Activity.RESULT_OK) {
            // This runs before orderData is replaced with the one returned in the result.
            changeOrderStatus("on_way")
            orderData = data!!.getSerializableExtra("orderData") as OrderData

            orderStatus()

            // vat_tax is read as a percentage and added to the cost as a fraction, e.g. total 100,
            // delivery 10, vat_tax 15 gives vatTax 0.15 and cost 110.15.
            val vatTax: Double =
                if (Constants.aboutData != null) Constants.aboutData!!.vat_tax.toDouble() / 100.0 else 0.0
            val cost =
                orderData.bill.total_order_cost + orderData.bill.delivery_cost + vatTax
            val txt =
                getString(
                    R.string.issueInvoice,
                    orderData.bill.total_order_cost,
                    orderData.bill.delivery_cost,
                    vatTax,
                    cost
                )

            // A driver who is the order's own user writes to the provider, any other driver writes
            // to the order's user, and everyone else writes to the provider.
            val user = if ((sp!!.getString(Constants.userType) == "driver")) {
                if (sp!!.getInt(Constants.userID) == orderData.user.id) {
                    orderData.provider.id
                } else {
                    orderData.user.id
                }

            } else {
                orderData.provider.id
            }

            val msgToSend: HashMap<String, Any> = HashMap()
            msgToSend["created"] = Date().asString_()
            msgToSend["msg"] = txt
            msgToSend["to"] = user
            msgToSend["sender"] = sp!!.getInt(Constants.userID)

            // With a bill image, both copies of the message are sent only from onResourceReady, so
            // if the image never loads, no invoice message is sent.
            if (orderData.bill.image != null && (orderData.bill.image != "")) {
                val context = applicationContext
                try {
                    Glide.with(context).asBitmap().load(orderData.bill.image)
                        .into(object : CustomTarget<Bitmap?>() {
                            override fun onResourceReady(
                                resource: Bitmap,
                                transition: Transition<in Bitmap?>?
                            ) {
                                // The realtime message stores the bill's existing URL, while the
                                // multipart part carries the loaded bitmap.
                                msgToSend["img"] = orderData.bill.image

                                RealTimeDataBase.createNewMsg(
                                    orderData.user.id,
                                    orderData.id, msgToSend
                                )

                                val img: RequestBody = RequestBody.create(
                                    MediaType.parse("image/*"),
                                    Constants.BitMapToString_(resource)
                                )
                                val filePart = MultipartBody.Part.createFormData(
                                    "image",
                                    "billImage", img
                                )
                                val message: RequestBody = RequestBody.create(
                                    MediaType.parse("text/plain"),
                                    txt
                                )
                                Constants.addNewMessage(
                                    applicationContext,
                                    orderData.id,
                                    message,
                                    filePart
                                )
                            }

                            override fun onLoadCleared(placeholder: Drawable?) {}
                        })
                } catch (e: Exception) {
                    FirebaseCrashlytics.getInstance().recordException(e)
                }
            } else {
                RealTimeDataBase.createNewMsg(
                    orderData.user.id,
                    orderData.id, msgToSend
                )

                val message: RequestBody = RequestBody.create(
                    MediaType.parse("text/plain"),
                    txt
                )
                Constants.addNewMessage(applicationContext, orderData.id, message, null)
            }


        }
    }
}
