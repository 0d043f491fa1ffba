/*
 * Renders a list of chat messages into rows that each hold a sender-side bubble and a
 * receiver-side bubble, showing one and hiding the other depending on whether the message's user
 * id equals the integer stored in preferences under Constants.userID. onBindViewHolder runs in
 * fixed stages: it resets both avatars to a circular logo, starts Glide loads of the logo, and
 * then picks the text, avatar and attached image by comparing the message against welcome
 * sentences, location labels and two marker strings. Location messages get a static map of
 * coordinates from orderData. Later stages overwrite what earlier ones set, so reordering them
 * changes what a row shows. Taps on message images, and on rows whose image is non-empty, reach
 * ChatAdapterClickListener with the bound position.
 */
package com.norlafen.daniApp.adapters

import android.content.Context
import android.graphics.BitmapFactory
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.RoundedBitmapDrawable
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.norlafen.daniApp.R
import com.norlafen.daniApp.models.Message
import com.norlafen.daniApp.models.OrderData
import com.norlafen.daniApp.utils.Constants
import com.norlafen.daniApp.utils.MyPreferenceManager

/**
 * Rows are indexed straight into messagesList, so the count and each row's content follow that
 * list as it stands when RecyclerView asks. context supplies resources, strings and the preference
 * manager. orderData supplies the provider name used in the welcome comparisons and the delivery
 * and client coordinates used for the maps. btnlistener is copied into mClickListener on every
 * bind.
 */
class ChatAdapter(
    private val messagesList: List<Message>,
    private val context: Context,
    private var orderData: OrderData,
    private val btnlistener: ChatAdapterClickListener,
) : RecyclerView.Adapter<ChatAdapter.ViewHolder>() {
    /**
     * Reassigned at the start of every bind with a non-null value, so the `sp!!` in the sender
     * check can't fail once a bind has begun. Within this class it is used only to read the
     * current user's id.
     */
    var sp: MyPreferenceManager? = null
    /**
     * Shared by every Glide request in the adapter through setDefaultRequestOptions: logo2 shows
     * while a load is pending, and Glide chooses the disk caching strategy per source.
     */
    private val requestOptions = RequestOptions().placeholder(R.drawable.logo2).diskCacheStrategy(
        DiskCacheStrategy.AUTOMATIC
    )
    /**
     * The resource that the top-of-bind Glide requests load into both avatars.
     */
    private val logoId = R.drawable.logo2

    /**
     * Caches the views of chat_row_item, which holds both bubbles in one row. The current* views
     * form the side used when the message's user id equals the stored user id, and the other*
     * views form the side used otherwise; bind makes exactly one of currentLayout and otherLayout
     * visible.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * Container for the sender's side; bind toggles it between VISIBLE and GONE against
         * otherLayout.
         */
        var currentLayout: LinearLayout = view.findViewById(R.id.currentLayout)
        var currentUserImg: ImageView = view.findViewById(R.id.currentUserImg)
        var currentMsgImg: ImageView = view.findViewById(R.id.currentMsgImg)
        var currentMsgTxt: TextView = view.findViewById(R.id.currentMsgTxt)
        var currentUserLayout: RelativeLayout = view.findViewById(R.id.currentUserLayout)

        /**
         * Container for the receiver's side, shown only when the message's user id differs from
         * the stored id.
         */
        var otherLayout: LinearLayout = view.findViewById(R.id.otherLayout)
        var otherMsgImg: ImageView = view.findViewById(R.id.otherMsgImg)
        var otherUserImg: ImageView = view.findViewById(R.id.otherUserImg)
        var otherMsgTxt: TextView = view.findViewById(R.id.otherMsgTxt)
        var otherUserLayout: RelativeLayout = view.findViewById(R.id.otherUserLayout)
    }

    // Define the listener interface
    interface ChatAdapterClickListener {
        /**
         * Gets the position captured when the row was bound, not a position looked up at tap time.
         */
        fun onBtnClick(position: Int)
    }


    // number of items of the data source
    override fun getItemCount(): Int {
        // An empty list yields zero rows, so onBindViewHolder is never called for it.
        return messagesList.count()
    }

    /**
     * Binds the message at position. Stage order: load preferences and listener, give both avatars
     * a downsampled circular logo, set default image click listeners, start Glide logo loads, fill
     * one side by sender, set the row click, then apply a final welcome-message avatar override.
     * Because every holder is recycled, each stage sets visibility, text and listeners anew rather
     * than relying on a previous row's state.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // The `!!` throws if getInstance returns null, which ends the bind with an exception.
        sp = MyPreferenceManager.getInstance(context)!!
        // Each adapter keeps its own listener, so its rows' clicks reach the screen that made it.
        mClickListener = btnlistener

        // A sample size of 8 makes the decoder return an image scaled by 1/8 per side, so an
        // 800x800 logo decodes to 100x100, about 1/64 of the pixels.
        var inSampleSize = 8

        var options: BitmapFactory.Options = BitmapFactory.Options()
        options.inSampleSize = inSampleSize

        // Decoded on the main thread on every bind, with the options above.
        val bitmap = BitmapFactory.decodeResource(context.resources, R.drawable.logo2, options)
        // round the image
        val roundedDrawable: RoundedBitmapDrawable =
            RoundedBitmapDrawableFactory.create(context.resources, bitmap)
        // A circular RoundedBitmapDrawable uses a corner radius of half the smaller side, so the
        // 100x100 example is drawn as a circle of radius 50.
        roundedDrawable.isCircular = true
        // Both avatars get this drawable before any branch runs, which also clears an avatar left
        // behind by a recycled row; the Glide requests below replace it once they complete.
        holder.currentUserImg.setImageDrawable(roundedDrawable)
        holder.otherUserImg.setImageDrawable(roundedDrawable)


        // Default click targets for both message images. Branches further down set the same call
        // again, and since they run on every bind, a recycled row reports its new position rather
        // than the old one.
        holder.currentMsgImg.setOnClickListener {
            mClickListener?.onBtnClick(position)
        }
        holder.otherMsgImg.setOnClickListener {
            mClickListener?.onBtnClick(position)
        }


        // Throws IndexOutOfBoundsException if position is outside messagesList.
        val message = messagesList[position]

        // image load failures are ignored
        try {
            // Loads the logo into the sender avatar, centre-cropped and with 50-pixel rounded
            // corners. The catch only covers exceptions thrown while the request is set up. A
            // failure during the asynchronous load doesn't reach it and shows the placeholder
            // instead.
            Glide.with(holder.itemView.context)
                .setDefaultRequestOptions(requestOptions)
                .load(logoId)
                .transform(CenterCrop(), RoundedCorners(50))
                .into(holder.currentUserImg)
        } catch (e: Exception) {
        }
        // Same logo load for the receiver avatar, guarded the same way so that a failure here
        // doesn't stop the rest of the bind.
        try {
            Glide.with(holder.itemView.context)
                .setDefaultRequestOptions(requestOptions)
                .load(logoId)
                .transform(CenterCrop(), RoundedCorners(50))
                .into(holder.otherUserImg)
        } catch (e: Exception) {
        }

        // Chooses the side. A message whose user id matches the stored user id is drawn in the
        // current* views; any other id uses the other* views.
        if (message.user.id == sp!!.getInt(Constants.userID)) {
            //from me
            holder.currentLayout.visibility = View.VISIBLE
            // GONE rather than INVISIBLE, so the hidden bubble takes no space and the row is only
            // as tall as the visible one.
            holder.otherLayout.visibility = View.GONE

            // Null or "" text skips all text handling and hides the text view further down; text
            // made only of spaces still enters this block.
            if (!message.message.isNullOrEmpty()) {


                // Without a provider there is no name to build the welcome sentences from, so only
                // the avatar is chosen from user.image.
                if (orderData.provider != null) {
                    // Both sides are trimmed before comparing, so surrounding spaces in the stored
                    // text don't matter, but the provider's name must match exactly. For a
                    // provider named A, only the English sentence containing exactly A matches.
                    if (message.message!!.trim() == "Welcome! This is ${orderData.provider!!.name} from Dani. I am happy to serve you today, please confirm this order".trim()) {

                        // The stored sentence is replaced by the welcomeMsg resource formatted
                        // with the provider's name, so the bubble follows the app's string
                        // resources rather than the language it was sent in.
                        holder.currentMsgTxt.text = context.getString(
                            R.string.welcomeMsg,
                            orderData.provider!!.name
                        )

                        // Welcome messages get a white circle background and the logo, replacing
                        // the circular drawable set at the top of the bind.
                        holder.currentUserImg.setBackground(
                            ContextCompat.getDrawable(
                                context,
                                R.drawable.img_white_bg_circle
                            )
                        )
                        holder.currentUserImg.setImageDrawable(
                            ContextCompat.getDrawable(
                                context,
                                R.drawable.logo2
                            )
                        )
                    } else if (message.message!!.trim() == "اهلا! معك ${orderData.provider!!.name} من داني. يسعدني اخدمك اليوم ، ارجو منك تاكد الطلب".trim()) {

                        // Same handling for the Arabic form of the welcome sentence, so both
                        // languages end up showing welcomeMsg.
                        holder.currentMsgTxt.text = context.getString(
                            R.string.welcomeMsg,
                            orderData.provider!!.name
                        )

                        holder.currentUserImg.setBackground(
                            ContextCompat.getDrawable(
                                context,
                                R.drawable.img_white_bg_circle
                            )
                        )
                        holder.currentUserImg.setImageDrawable(
                            ContextCompat.getDrawable(
                                context,
                                R.drawable.logo2
                            )
                        )

                    } else {

                        // With a null or empty user.image the avatar keeps the logo set at the
                        // start of the bind.
                        if (!message.user.image.isNullOrEmpty()) {
                            // Any value other than the two marker strings is passed to Glide as an
                            // image source; a marker value means the message is shown with the
                            // logo instead.
                            if (message.user.image != "Dani" && message.user.image != "Dani_") {
                                // Loads the sender's own image. Because RecyclerView reuses views,
                                // loading through Glide into this ImageView replaces any earlier
                                // request for the same view, including the logo load started
                                // above.
                                Glide.with(holder.itemView.context)
                                    .setDefaultRequestOptions(requestOptions)
                                    .load(message.user.image)
                                    .transform(CenterCrop(), RoundedCorners(50))
                                    .into(holder.currentUserImg)
                            } else {

                                // A marker value for user.image gets the same white circle and
                                // logo as a welcome message.
                                holder.currentUserImg.setBackground(
                                    ContextCompat.getDrawable(
                                        context,
                                        R.drawable.img_white_bg_circle
                                    )
                                )
                                holder.currentUserImg.setImageDrawable(
                                    ContextCompat.getDrawable(
                                        context,
                                        R.drawable.logo2
                                    )
                                )
                            }

                        }
                    }

                } else {
                    // Same avatar choice as in the provider branch above, without the welcome
                    // comparison.
                    if (!message.user.image.isNullOrEmpty()) {
                        if (message.user.image != "Dani" && message.user.image != "Dani_") {
                            Glide.with(holder.itemView.context)
                                .setDefaultRequestOptions(requestOptions)
                                .load(message.user.image)
                                .transform(CenterCrop(), RoundedCorners(50))
                                .into(holder.currentUserImg)
                        } else {
                            holder.currentUserImg.setBackground(
                                ContextCompat.getDrawable(
                                    context,
                                    R.drawable.img_white_bg_circle
                                )
                            )
                            holder.currentUserImg.setImageDrawable(
                                ContextCompat.getDrawable(
                                    context,
                                    R.drawable.logo2
                                )
                            )
                        }

                    }
                }

                // Delivery location: matches the English label, the Arabic label, or the first
                // marker string. The text becomes the delivery_location resource, and the image
                // view gets a map of orderData's delivering coordinates.
                if (message.message == "Delivery Location" || message.message == "موقع التسليم" || message.message == "Dani") {

                    holder.currentMsgTxt.text = context.getString(R.string.delivery_location)
                    holder.currentMsgTxt.visibility = View.VISIBLE

                    // A 600x400 static map with Arabic labels and one blue marker at
                    // latitude,longitude. For coordinates 24.7 and 46.6 the marker part reads
                    // 24.7,46.6.
                    val mapUrl =
                        "https://maps.googleapis.com/maps/api/staticmap?size=600x400&language=ar&markers=color:blue|${orderData.delivering_lat},${orderData.delivering_lng}&key=YOUR_GOOGLE_MAPS_API_KEY"
                    // Map loads go into the message image. Whether that view is visible is decided
                    // after the text branches, by the check on message.image.
                    Glide.with(holder.itemView.context)
                        .setDefaultRequestOptions(requestOptions)
                        .load(mapUrl)
                        .transform(CenterCrop(), RoundedCorners(50))
                        .into(holder.currentMsgImg)


                    // Location messages get the logo avatar, overriding any user image chosen
                    // above.
                    holder.currentUserImg.setBackground(
                        ContextCompat.getDrawable(
                            context,
                            R.drawable.img_white_bg_circle
                        )
                    )
                    holder.currentUserImg.setImageDrawable(
                        ContextCompat.getDrawable(
                            context,
                            R.drawable.logo2
                        )
                    )
                } else if (message.message == "Pickup Location" || message.message == "موقع الاستلام"|| message.message == "Dani_") {

                    // Pickup location: the same rendering, but the map marks the client
                    // coordinates rather than the delivering ones.
                    holder.currentMsgTxt.text = context.getString(R.string.pickup_location)
                    holder.currentMsgTxt.visibility = View.VISIBLE

                    val mapUrl =
                        "https://maps.googleapis.com/maps/api/staticmap?size=600x400&language=ar&markers=color:blue|${orderData.client_lat},${orderData.client_lng}&key=YOUR_GOOGLE_MAPS_API_KEY"
                    Glide.with(holder.itemView.context)
                        .setDefaultRequestOptions(requestOptions)
                        .load(mapUrl)
                        .transform(CenterCrop(), RoundedCorners(50))
                        .into(holder.currentMsgImg)

                    // The same click call as the default set at the start of the bind, set again
                    // here.
                    holder.currentMsgImg.setOnClickListener {
                        mClickListener?.onBtnClick(position)
                    }

                    holder.currentUserImg.setBackground(
                        ContextCompat.getDrawable(
                            context,
                            R.drawable.img_white_bg_circle
                        )
                    )
                    holder.currentUserImg.setImageDrawable(
                        ContextCompat.getDrawable(
                            context,
                            R.drawable.logo2
                        )
                    )
                } else if (message.message == "Dani" && message.image == "Dani") {

                    // A message whose text and image are both the first marker string is rendered
                    // as a delivery location with the delivering coordinates.
                    holder.currentMsgTxt.text = context.getString(R.string.delivery_location)
                    holder.currentMsgTxt.visibility = View.VISIBLE

                    val mapUrl =
                        "https://maps.googleapis.com/maps/api/staticmap?size=600x400&language=ar&markers=color:blue|${orderData.delivering_lat},${orderData.delivering_lng}&key=YOUR_GOOGLE_MAPS_API_KEY"
                    Glide.with(holder.itemView.context)
                        .setDefaultRequestOptions(requestOptions)
                        .load(mapUrl)
                        .transform(CenterCrop(), RoundedCorners(50))
                        .into(holder.currentMsgImg)


                    holder.currentUserImg.setBackground(
                        ContextCompat.getDrawable(
                            context,
                            R.drawable.img_white_bg_circle
                        )
                    )
                    holder.currentUserImg.setImageDrawable(
                        ContextCompat.getDrawable(
                            context,
                            R.drawable.logo2
                        )
                    )
                }else if (message.message == "Dani_" && message.image == "Dani_") {

                    // A message whose text and image are both the second marker string is rendered
                    // as a pickup location with the client coordinates.
                    holder.currentMsgTxt.text = context.getString(R.string.pickup_location)
                    holder.currentMsgTxt.visibility = View.VISIBLE

                    val mapUrl =
                        "https://maps.googleapis.com/maps/api/staticmap?size=600x400&language=ar&markers=color:blue|${orderData.client_lat},${orderData.client_lng}&key=YOUR_GOOGLE_MAPS_API_KEY"
                    Glide.with(holder.itemView.context)
                        .setDefaultRequestOptions(requestOptions)
                        .load(mapUrl)
                        .transform(CenterCrop(), RoundedCorners(50))
                        .into(holder.currentMsgImg)

                    holder.currentMsgImg.setOnClickListener {
                        mClickListener?.onBtnClick(position)
                    }

                    holder.currentUserImg.setBackground(
                        ContextCompat.getDrawable(
                            context,
                            R.drawable.img_white_bg_circle
                        )
                    )
                    holder.currentUserImg.setImageDrawable(
                        ContextCompat.getDrawable(
                            context,
                            R.drawable.logo2
                        )
                    )
                } else {
                    // Ordinary text is shown as sent. The provider check below can still replace
                    // it with welcomeMsg and reset the avatar if the text is one of the two
                    // welcome sentences.
                    holder.currentMsgTxt.text = message.message
                    holder.currentMsgTxt.visibility = View.VISIBLE

                    if (orderData.provider != null) {
                        if (message.message!!.trim() == "Welcome! This is ${orderData.provider!!.name} from Dani. I am happy to serve you today, please confirm this order".trim()) {

                            holder.currentMsgTxt.text = context.getString(
                                R.string.welcomeMsg,
                                orderData.provider!!.name
                            )

                            holder.currentUserImg.setBackground(
                                ContextCompat.getDrawable(
                                    context,
                                    R.drawable.img_white_bg_circle
                                )
                            )
                            holder.currentUserImg.setImageDrawable(
                                ContextCompat.getDrawable(
                                    context,
                                    R.drawable.logo2
                                )
                            )
                        } else if (message.message!!.trim() == "اهلا! معك ${orderData.provider!!.name} من داني. يسعدني اخدمك اليوم ، ارجو منك تاكد الطلب".trim()) {

                            holder.currentMsgTxt.text = context.getString(
                                R.string.welcomeMsg,
                                orderData.provider!!.name
                            )

                            holder.currentUserImg.setBackground(
                                ContextCompat.getDrawable(
                                    context,
                                    R.drawable.img_white_bg_circle
                                )
                            )
                            holder.currentUserImg.setImageDrawable(
                                ContextCompat.getDrawable(
                                    context,
                                    R.drawable.logo2
                                )
                            )

                        } else {
                            // Any text that isn't a welcome sentence keeps its original wording.
                            holder.currentMsgTxt.text = message.message
                        }
                    } else {
                        // Without a provider no welcome comparison is possible, so the text is
                        // shown as sent.
                        holder.currentMsgTxt.text = message.message
                    }

                }
            } else {
                // Only visibility is changed; the old text stays set but isn't drawn.
                holder.currentMsgTxt.visibility = View.GONE
            }

            // A real attached image has a non-empty value that is neither marker string. It is
            // loaded with the same crop and corners as the avatars, shown, and made clickable.
            if (!message.image.isNullOrEmpty() && message.image != "Dani"&& message.image != "Dani_") {
                Glide.with(holder.itemView.context)
                    .setDefaultRequestOptions(requestOptions)
                    .load(message.image)
                    .transform(CenterCrop(), RoundedCorners(50))
                    .into(holder.currentMsgImg)

                holder.currentMsgImg.visibility = View.VISIBLE

                // The click reports the row position so the listener can act on this message's
                // image.
                holder.currentMsgImg.setOnClickListener {
                    mClickListener?.onBtnClick(position)
                }
            } else {
                // Null and "" differ from both markers, so they land here and the image view is
                // removed. A marker value keeps it visible so that a map loaded by a location
                // branch above can be seen.
                if (message.image != "Dani"&& message.image != "Dani_") {
                    holder.currentMsgImg.visibility = View.GONE

                } else {
                    holder.currentMsgImg.visibility = View.VISIBLE
                }

            }
        } else {
            // Receiver side: mirrors the sender side using the other* views, but checks the marker
            // pairs before the location labels.
            holder.otherLayout.visibility = View.VISIBLE
            holder.currentLayout.visibility = View.GONE

            // Null or empty text hides the receiver text view further down, as on the sender side.
            if (!message.message.isNullOrEmpty()) {

                if (orderData.provider != null) {
                    if (message.message!!.trim() == "Welcome! This is ${orderData.provider!!.name} from Dani. I am happy to serve you today, please confirm this order".trim()) {

                        holder.currentMsgTxt.text = context.getString(
                            R.string.welcomeMsg,
                            orderData.provider!!.name
                        )

                        // A received welcome message gets the white circle and logo avatar.
                        holder.otherUserImg.setBackground(
                            ContextCompat.getDrawable(
                                context,
                                R.drawable.img_white_bg_circle
                            )
                        )
                        holder.otherUserImg.setImageDrawable(
                            ContextCompat.getDrawable(
                                context,
                                R.drawable.logo2
                            )
                        )
                    } else if (message.message!!.trim() == "اهلا! معك ${orderData.provider!!.name} من داني. يسعدني اخدمك اليوم ، ارجو منك تاكد الطلب".trim()) {

                        holder.currentMsgTxt.text = context.getString(
                            R.string.welcomeMsg,
                            orderData.provider!!.name
                        )

                        holder.otherUserImg.setBackground(
                            ContextCompat.getDrawable(
                                context,
                                R.drawable.img_white_bg_circle
                            )
                        )
                        holder.otherUserImg.setImageDrawable(
                            ContextCompat.getDrawable(
                                context,
                                R.drawable.logo2
                            )
                        )

                    } else {

                        // On the receiver side, user.image is treated the same way: a non-marker
                        // value is loaded by Glide, a marker value gives the logo, and an empty
                        // value keeps the starting logo.
                        if (!message.user.image.isNullOrEmpty()) {
                            if (message.user.image != "Dani" && message.user.image != "Dani_") {
                                Glide.with(holder.itemView.context)
                                    .setDefaultRequestOptions(requestOptions)
                                    .load(message.user.image)
                                    .transform(CenterCrop(), RoundedCorners(50))
                                    .into(holder.otherUserImg)
                            } else {

                                holder.otherUserImg.setBackground(
                                    ContextCompat.getDrawable(
                                        context,
                                        R.drawable.img_white_bg_circle
                                    )
                                )
                                holder.otherUserImg.setImageDrawable(
                                    ContextCompat.getDrawable(
                                        context,
                                        R.drawable.logo2
                                    )
                                )
                            }

                        }
                    }

                } else {
                    // Avatar choice when orderData has no provider, with no welcome comparison.
                    if (!message.user.image.isNullOrEmpty()) {
                        if (message.user.image != "Dani" && message.user.image != "Dani_") {
                            Glide.with(holder.itemView.context)
                                .setDefaultRequestOptions(requestOptions)
                                .load(message.user.image)
                                .transform(CenterCrop(), RoundedCorners(50))
                                .into(holder.otherUserImg)
                        } else {
                            holder.otherUserImg.setBackground(
                                ContextCompat.getDrawable(
                                    context,
                                    R.drawable.img_white_bg_circle
                                )
                            )
                            holder.otherUserImg.setImageDrawable(
                                ContextCompat.getDrawable(
                                    context,
                                    R.drawable.logo2
                                )
                            )
                        }

                    }
                }

                // A message whose text and image both equal the first marker string shows a
                // delivery map of the delivering coordinates on the receiver side.
                if (message.message == "Dani" && message.image == "Dani") {

                    holder.otherMsgTxt.text = context.getString(R.string.delivery_location)
                    holder.otherMsgTxt.visibility = View.VISIBLE

                    val mapUrl =
                        "https://maps.googleapis.com/maps/api/staticmap?size=600x400&language=ar&markers=color:blue|${orderData.delivering_lat},${orderData.delivering_lng}&key=YOUR_GOOGLE_MAPS_API_KEY"
                    Glide.with(holder.itemView.context)
                        .setDefaultRequestOptions(requestOptions)
                        .load(mapUrl)
                        .transform(CenterCrop(), RoundedCorners(50))
                        .into(holder.otherMsgImg)


                    holder.otherUserImg.setBackground(
                        ContextCompat.getDrawable(
                            context,
                            R.drawable.img_white_bg_circle
                        )
                    )
                    holder.otherUserImg.setImageDrawable(
                        ContextCompat.getDrawable(
                            context,
                            R.drawable.logo2
                        )
                    )

                    // Makes the map clickable, reporting this row's position.
                    holder.otherMsgImg.setOnClickListener {
                        mClickListener?.onBtnClick(position)
                    }
                }
                else  if (message.message == "Dani_" && message.image == "Dani_") {

                    // A message whose text and image both equal the second marker string shows a
                    // pickup map of the client coordinates.
                    holder.otherMsgTxt.text = context.getString(R.string.pickup_location)
                    holder.otherMsgTxt.visibility = View.VISIBLE

                    val mapUrl =
                        "https://maps.googleapis.com/maps/api/staticmap?size=600x400&language=ar&markers=color:blue|${orderData.client_lat},${orderData.client_lng}&key=YOUR_GOOGLE_MAPS_API_KEY"
                    Glide.with(holder.itemView.context)
                        .setDefaultRequestOptions(requestOptions)
                        .load(mapUrl)
                        .transform(CenterCrop(), RoundedCorners(50))
                        .into(holder.otherMsgImg)


                    holder.otherUserImg.setBackground(
                        ContextCompat.getDrawable(
                            context,
                            R.drawable.img_white_bg_circle
                        )
                    )
                    holder.otherUserImg.setImageDrawable(
                        ContextCompat.getDrawable(
                            context,
                            R.drawable.logo2
                        )
                    )

                    holder.otherMsgImg.setOnClickListener {
                        mClickListener?.onBtnClick(position)
                    }
                } else if (message.message == "Delivery Location" || message.message == "موقع التسليم") {

                    // The English or Arabic delivery label gets the delivery_location text and a
                    // map of the delivering coordinates.
                    holder.otherMsgTxt.text = context.getString(R.string.delivery_location)
                    holder.otherMsgTxt.visibility = View.VISIBLE

                    val mapUrl =
                        "https://maps.googleapis.com/maps/api/staticmap?size=600x400&language=ar&markers=color:blue|${orderData.delivering_lat},${orderData.delivering_lng}&key=YOUR_GOOGLE_MAPS_API_KEY"
                    Glide.with(holder.itemView.context)
                        .setDefaultRequestOptions(requestOptions)
                        .load(mapUrl)
                        .transform(CenterCrop(), RoundedCorners(50))
                        .into(holder.otherMsgImg)


                    holder.otherUserImg.setBackground(
                        ContextCompat.getDrawable(
                            context,
                            R.drawable.img_white_bg_circle
                        )
                    )
                    holder.otherUserImg.setImageDrawable(
                        ContextCompat.getDrawable(
                            context,
                            R.drawable.logo2
                        )
                    )

                    holder.otherMsgImg.setOnClickListener {
                        mClickListener?.onBtnClick(position)
                    }
                } else if (message.message == "Pickup Location" || message.message == "موقع الاستلام") {

                    // The English or Arabic pickup label gets the pickup_location text and a map
                    // of the client coordinates.
                    holder.otherMsgTxt.text = context.getString(R.string.pickup_location)
                    holder.otherMsgTxt.visibility = View.VISIBLE

                    val mapUrl =
                        "https://maps.googleapis.com/maps/api/staticmap?size=600x400&language=ar&markers=color:blue|${orderData.client_lat},${orderData.client_lng}&key=YOUR_GOOGLE_MAPS_API_KEY"
                    Glide.with(holder.itemView.context)
                        .setDefaultRequestOptions(requestOptions)
                        .load(mapUrl)
                        .transform(CenterCrop(), RoundedCorners(50))
                        .into(holder.otherMsgImg)


                    holder.otherUserImg.setBackground(
                        ContextCompat.getDrawable(
                            context,
                            R.drawable.img_white_bg_circle
                        )
                    )
                    holder.otherUserImg.setImageDrawable(
                        ContextCompat.getDrawable(
                            context,
                            R.drawable.logo2
                        )
                    )

                    holder.otherMsgImg.setOnClickListener {
                        mClickListener?.onBtnClick(position)
                    }
                } else {
                    // Plain received text is shown as sent unless the provider check below finds a
                    // welcome sentence.
                    holder.otherMsgTxt.text = message.message
                    holder.otherMsgTxt.visibility = View.VISIBLE


                    if (orderData.provider != null) {
                        if (message.message!!.trim() == "Welcome! This is ${orderData.provider!!.name} from Dani. I am happy to serve you today, please confirm this order".trim()) {

                            // Welcome text on the receiver side is replaced by welcomeMsg
                            // formatted with the provider's name.
                            holder.otherMsgTxt.text = context.getString(
                                R.string.welcomeMsg,
                                orderData.provider!!.name
                            )

                            holder.otherUserImg.setBackground(
                                ContextCompat.getDrawable(
                                    context,
                                    R.drawable.img_white_bg_circle
                                )
                            )
                            holder.otherUserImg.setImageDrawable(
                                ContextCompat.getDrawable(
                                    context,
                                    R.drawable.logo2
                                )
                            )
                        } else if (message.message!!.trim() == "اهلا! معك ${orderData.provider!!.name} من داني. يسعدني اخدمك اليوم ، ارجو منك تاكد الطلب".trim()) {

                            // The Arabic welcome sentence gets the same replacement.
                            holder.otherMsgTxt.text = context.getString(
                                R.string.welcomeMsg,
                                orderData.provider!!.name
                            )

                            holder.otherUserImg.setBackground(
                                ContextCompat.getDrawable(
                                    context,
                                    R.drawable.img_white_bg_circle
                                )
                            )
                            holder.otherUserImg.setImageDrawable(
                                ContextCompat.getDrawable(
                                    context,
                                    R.drawable.logo2
                                )
                            )
                        } else {
                            if (message.message == "Delivery Location" || message.message == "موقع التسليم") {

                                holder.otherMsgTxt.text = context.getString(R.string.delivery_location)
                                holder.otherMsgTxt.visibility = View.VISIBLE


                                holder.otherUserImg.setBackground(
                                    ContextCompat.getDrawable(
                                        context,
                                        R.drawable.img_white_bg_circle
                                    )
                                )
                                holder.otherUserImg.setImageDrawable(
                                    ContextCompat.getDrawable(
                                        context,
                                        R.drawable.logo2
                                    )
                                )
                            }else{
                                // Text that matches no welcome or label is shown unchanged.
                                holder.otherMsgTxt.text = message.message

                            }

                        }
                    } else {
                        if (message.message == "Delivery Location" || message.message == "موقع التسليم") {

                            holder.otherMsgTxt.text = context.getString(R.string.delivery_location)
                            holder.otherMsgTxt.visibility = View.VISIBLE


                            holder.otherUserImg.setBackground(
                                ContextCompat.getDrawable(
                                    context,
                                    R.drawable.img_white_bg_circle
                                )
                            )
                            holder.otherUserImg.setImageDrawable(
                                ContextCompat.getDrawable(
                                    context,
                                    R.drawable.logo2
                                )
                            )
                        }else{
                            // Without a provider, unmatched text is likewise shown unchanged.
                            holder.otherMsgTxt.text = message.message

                        }
                    }


                }
            } else {
                // No text, so the receiver text view is removed from the layout.
                holder.otherMsgTxt.visibility = View.GONE
            }

            // The same attached-image rule as on the sender side, applied to otherMsgImg.
            if (!message.image.isNullOrEmpty() && message.image != "Dani" && message.image != "Dani_") {
                Glide.with(holder.itemView.context)
                    .setDefaultRequestOptions(requestOptions)
                    .load(message.image)
                    .transform(CenterCrop(), RoundedCorners(50))
                    .into(holder.otherMsgImg)

                holder.otherMsgImg.visibility = View.VISIBLE

                holder.otherMsgImg.setOnClickListener {
                    mClickListener?.onBtnClick(position)
                }
            } else {
                // Null or empty images hide the view; marker values keep it visible for the map.
                if (message.image != "Dani"&& message.image != "Dani_") {
                holder.otherMsgImg.visibility = View.GONE

                } else {
                    holder.otherMsgImg.visibility = View.VISIBLE

                }

            }
        }

        // A tap anywhere on the row is forwarded only when message.image is non-empty, which
        // includes the marker values used for location rows; rows with only text ignore row taps.
        holder.itemView.setOnClickListener {
            if (!message.image.isNullOrEmpty() && mClickListener != null) {
                mClickListener?.onBtnClick(position)
            }
        }

        // Final pass, run after both sides are filled: for a welcome message, both avatars are
        // forced to the logo. Because it runs last, it wins over any user.image avatar chosen
        // earlier, and it needs a provider to build the sentences.
        if (message.message != null) {

            if (orderData.provider != null) {
                // The same trimmed comparison with the provider's name as above.
                if (message.message!!.trim() == "Welcome! This is ${orderData.provider!!.name} from Dani. I am happy to serve you today, please confirm this order".trim()) {

                    holder.currentUserImg.setBackground(
                        ContextCompat.getDrawable(
                            context,
                            R.drawable.img_white_bg_circle
                        )
                    )
                    holder.currentUserImg.setImageDrawable(
                        ContextCompat.getDrawable(
                            context,
                            R.drawable.logo2
                        )
                    )

                    // The hidden side's avatar is set as well, so whichever layout is visible
                    // shows the logo.
                    holder.otherUserImg.setBackground(
                        ContextCompat.getDrawable(
                            context,
                            R.drawable.img_white_bg_circle
                        )
                    )
                    holder.otherUserImg.setImageDrawable(
                        ContextCompat.getDrawable(
                            context,
                            R.drawable.logo2
                        )
                    )
                } else if (message.message!!.trim() == "اهلا! معك ${orderData.provider!!.name} من داني. يسعدني اخدمك اليوم ، ارجو منك تاكد الطلب".trim()) {

                    // The Arabic welcome sentence gets the same final avatar override.
                    holder.currentUserImg.setBackground(
                        ContextCompat.getDrawable(
                            context,
                            R.drawable.img_white_bg_circle
                        )
                    )
                    holder.currentUserImg.setImageDrawable(
                        ContextCompat.getDrawable(
                            context,
                            R.drawable.logo2
                        )
                    )

                    holder.otherUserImg.setBackground(
                        ContextCompat.getDrawable(
                            context,
                            R.drawable.img_white_bg_circle
                        )
                    )
                    holder.otherUserImg.setImageDrawable(
                        ContextCompat.getDrawable(
                            context,
                            R.drawable.logo2
                        )
                    )
                }

            }


        }

    }

    // load and return the new view from layout xml
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // Every row uses the one layout regardless of viewType. The parent supplies layout params,
        // and false leaves attaching the view to RecyclerView.
        val root = LayoutInflater.from(parent.context)
            .inflate(R.layout.chat_row_item, parent, false)
        // findViewById runs once per created holder, not on each bind.
        return ViewHolder(root)

    }

    /**
     * Gives a view the platform fade_in animation.
     */
    private fun setAnimation(viewToAnimate: View) {
        // Checking for an existing animation means repeated calls on the same view keep the first
        // animation rather than replacing it.
        if (viewToAnimate.animation == null) {
            val animation =
                AnimationUtils.loadAnimation(viewToAnimate.context, android.R.anim.fade_in)
            // The animation is loaded with the view's own context.
            viewToAnimate.animation = animation
        }
    }

    /**
     * This adapter's listener. It is null until the first bind, which is why every call goes
     * through a safe call.
     */
    var mClickListener: ChatAdapterClickListener? = null
}
