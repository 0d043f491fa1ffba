/*
 * Builds the rows of a profile screen in a RecyclerView, one row per ProfileModel in the given
 * list, and turns each row tap into a navigation. Binding reads the model's type: 0 shows a
 * formatted counter, 1 shows an add-coupon button, and any other value shows a navigation arrow.
 * Rows are told apart by comparing the model name with localized string resources, so both the
 * labels and the click targets depend on the current resources. Every screen is started through
 * the adapter's context with FLAG_ACTIVITY_NEW_TASK.
 */
package com.norlafen.daniApp.adapters

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.norlafen.daniApp.R
import com.norlafen.daniApp.activites.contact.ContactUsActivity
import com.norlafen.daniApp.activites.coupon.AddCouponActivity
import com.norlafen.daniApp.activites.join.JoinUsActivity
import com.norlafen.daniApp.activites.user.profile.settings.ProfileSettingsActivity
import com.norlafen.daniApp.activites.web.WebActivity
import com.norlafen.daniApp.models.ProfileModel
import com.norlafen.daniApp.utils.Constants
import com.norlafen.daniApp.utils.LocaleHelper
import com.norlafen.daniApp.utils.MyPreferenceManager
import java.net.URLEncoder
import java.text.NumberFormat
import java.util.Locale

/**
 * Row order and count come straight from profileList; the context is used for string lookups,
 * preferences and starting every destination.
 */
class ProfileAdapter(private val profileList: List<ProfileModel>, val context: Context) :
    RecyclerView.Adapter<ProfileAdapter.ViewHolder>() {

    private val requestOptions: RequestOptions = RequestOptions().placeholder(R.drawable.logo2).diskCacheStrategy(
        DiskCacheStrategy.AUTOMATIC)

    /**
     * Looks up the five row views once per inflated layout, so rebinding a recycled row needs no
     * further findViewById calls.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var img: ImageView
        var nameLbl: TextView
        var counter: TextView
        var arrowImg: ImageView
        var addCouponBtn: Button

        init {
            img = view.findViewById(R.id.img)
            nameLbl = view.findViewById(R.id.nameLbl)
            counter = view.findViewById(R.id.counter)
            arrowImg = view.findViewById(R.id.arrowImg)
            addCouponBtn = view.findViewById(R.id.addCouponBtn)

        }
    }

    /**
     * attachToRoot is false because RecyclerView attaches the row itself; parent is passed only so
     * the layout params get resolved.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view: View = LayoutInflater.from(parent.context).inflate(R.layout.profile_row_item, parent, false)
        return ViewHolder(view)
    }

    /**
     * Visibility is set explicitly in every type branch because a recycled holder keeps whatever
     * the previous row left visible.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val model: ProfileModel = profileList[position]
        holder.img.setImageDrawable(model.img)
        holder.nameLbl.text = model.name

        val formatter: NumberFormat = NumberFormat.getInstance(Locale.ENGLISH)

        // Type 0 is a counter row, type 1 is a coupon row, and any other value is a navigation
        // row.
        when(model.type){
            0 -> {
                val number: Number = formatter.parse(model.number.toString())
                holder.counter.text = String.format("%.0f", number.toDouble())
                holder.counter.visibility = View.VISIBLE

                // Each branch below sets the counter text again, so the precision shown depends on
                // which localized label the row carries.
                if (model.name == context.getString(R.string.balance)){

                    val mPreferenceManager = MyPreferenceManager.getInstance(context)!!
                    // The user type comes from shared preferences, so the sign of the balance
                    // follows whoever is logged in.
                    if (mPreferenceManager.getString(Constants.userType) == "driver"){
                        // Driver balance is shown as negative; the sign goes after the number in Arabic
                        if (LocaleHelper.getLanguage(context)!!.contains("ar")){
                            // For a number of 12.345, an Arabic locale shows "12.35-" and any
                            // other locale shows "-12.35"; Locale.ENGLISH keeps Western digits and
                            // a dot as the decimal separator.
                            holder.counter.text =  "${String.format(Locale.ENGLISH, "%.2f", model.number)}" + "-"
                        } else {
                            holder.counter.text = "-${String.format(Locale.ENGLISH, "%.2f", model.number)}"
                        }
                    } else {
                        holder.counter.text =  "${String.format(Locale.ENGLISH, "%.2f", model.number)}"
                    }
                } else if (model.name == context.getString(R.string.totalIncome)){
                    holder.counter.text =  "${String.format(Locale.ENGLISH,"%.0f", model.number)}"
                } else if (model.name == context.getString(R.string.rates_)){
                    // A rating keeps one decimal, so 4.67 is shown as "4.7".
                    holder.counter.text =  "${String.format(Locale.ENGLISH,"%.1f",model.number)}"
                } else if (model.name == context.getString(R.string.orders_)){
                    holder.counter.text =  "${String.format(Locale.ENGLISH,"%.0f",model.number)}"
                } else {
                    holder.counter.text =  "${String.format(Locale.ENGLISH, "%.0f", model.number)}"
                }
                // Counter rows carry neither the coupon button nor the arrow.
                holder.addCouponBtn.visibility = View.GONE
                holder.arrowImg.visibility = View.GONE
            }

            // Coupon rows show only the button; the whole row also opens the same screen through
            // the click listener below.
            1 -> {
                holder.addCouponBtn.visibility = View.VISIBLE
                holder.counter.visibility = View.GONE
                holder.arrowImg.visibility = View.GONE
            }

            else -> {
                // Navigation rows show the arrow, except the rate-app row, which opens the store
                // and has it hidden.
                holder.arrowImg.visibility = View.VISIBLE
                if (model.name == context.getString(R.string.rateApp)){
                    holder.arrowImg.visibility = View.GONE
                }
                holder.addCouponBtn.visibility = View.GONE
                holder.counter.visibility = View.GONE
            }
        }

        // Branches are checked in order and only the first match runs; a row whose name matches
        // none of them does nothing when tapped.
        holder.itemView.setOnClickListener {
            when {
                // The type check comes first, so a coupon row opens the coupon screen whatever its
                // name is.
                model.type == 1 -> {
                    start_Activity(AddCouponActivity(), context)
                }

                model.name == context.getString(R.string.accountSettings) -> {
                    start_Activity(ProfileSettingsActivity(), context)
                }

                model.name == context.getString(R.string.joinToUs) -> {
                    start_Activity(JoinUsActivity(), context)
                }

                // Terms and privacy open the same WebActivity; the isFromTerms extra tells it
                // which page to load, and pageTitle supplies the heading.
                model.name == context.getString(R.string.terms) -> {
                    val intent = Intent(context, WebActivity::class.java)
                    intent.putExtra("pageTitle", context.getString(R.string.terms))
                    intent.putExtra("isFromTerms", true)
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    context.startActivity(intent)
                }

                model.name == context.getString(R.string.privacy) -> {
                    val intent = Intent(context, WebActivity::class.java)
                    intent.putExtra("pageTitle", context.getString(R.string.privacy))
                    intent.putExtra("isFromTerms", false)
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    context.startActivity(intent)
                }

                model.name == context.getString(R.string.rateApp) -> {
                    // The market scheme is handled only by an installed app store; the call sits
                    // outside the try below, so it has no fallback.
                    val uri: Uri = Uri.parse("market://details?id=" + "com.norlafen.daniApp")
                    val goToMarket = Intent(Intent.ACTION_VIEW, uri)
                    goToMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    context.startActivity(goToMarket)
                }

                model.name == context.getString(R.string.whatsapp) -> {
                    // Builds a WhatsApp send link for the contact number from the loaded about
                    // data, with a URL-encoded message prefilled.
                    val url = "https://api.whatsapp.com/send?phone=" + Constants.aboutData!!.contact + "&text=" + URLEncoder.encode("مساعدة", "UTF-8");
                    // Prefer the WhatsApp app, fall back to any handler of the link
                    try {
                        val pm: PackageManager = context.getPackageManager()
                        val i = Intent(Intent.ACTION_VIEW);
                        i.setPackage("com.whatsapp")
                        i.setData(Uri.parse(url));
                        // The package-restricted intent resolves only when the WhatsApp app is
                        // installed; otherwise the same link goes to any app that can view it,
                        // such as a browser.
                        if (i.resolveActivity(pm) !=null) {
                            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            context.startActivity(i);
                        } else {
                            val browserIntent = Intent(Intent.ACTION_VIEW);
                            browserIntent.setData(Uri.parse(url));
                            browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            context.startActivity(browserIntent);
                        }
                    } catch (e: Exception) {
                        // If anything above throws, the link is opened once more without a package
                        // restriction.
                        val i = Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse(url));
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        context.startActivity(i);
                    }
                }

                model.name == context.getString(R.string.contactUs) -> {
                    start_Activity(ContactUsActivity(), context)
                }
            }
        }

        // This button opens the same screen as tapping the coupon row itself.
        holder.addCouponBtn.setOnClickListener {
            start_Activity(AddCouponActivity(), context)
        }
        // A fade-in is attached on every bind, including binds of recycled views.
        setAnimation(holder.itemView)
    }

    override fun getItemCount(): Int {
        return profileList.size
    }

    /**
     * Skips views that already have an animation attached, so a fade in progress is not replaced
     * on rebind.
     */
    private fun setAnimation(viewToAnimate: View) {
        if (viewToAnimate.animation == null) {
            val animation = AnimationUtils.loadAnimation(
                viewToAnimate.context, android.R.anim.fade_in)
            viewToAnimate.animation = animation
        }
    }

    /**
     * Only the runtime class of the passed activity is used to build the explicit intent. NEW_TASK
     * is set because the adapter's context need not be an Activity.
     */
    fun start_Activity(activity: Activity, context: Context) {
        val myIntent = Intent(context, activity::class.java)
        myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(myIntent)
    }
}
