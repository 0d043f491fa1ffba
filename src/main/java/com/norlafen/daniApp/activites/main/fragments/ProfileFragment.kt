/*
 * Shows the signed-in user's profile: a menu list in a RecyclerView plus name, avatar and rating,
 * rebuilt on every onResume. setup first fills the shared Constants.profileList from stored
 * preferences, then, for a logged-in user, asks the API for profile data and orders and reads a
 * Firebase Realtime Database flag, each writing into rows by fixed index. Those indices only line
 * up with the order setItems builds, which differs for "driver" and other user types, so the two
 * must change together. API calls live in disposables and are dropped on pause; a logged-out user
 * is sent to LoginActivity.
 */
package com.norlafen.daniApp.activites.main.fragments

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.github.arturogutierrez.Badges
import com.github.arturogutierrez.BadgesNotSupportedException
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.google.firebase.iid.FirebaseInstanceId
import com.google.gson.JsonObject
import com.norlafen.daniApp.R
import com.norlafen.daniApp.activites.user.auth.LoginActivity
import com.norlafen.daniApp.adapters.ProfileAdapter
import com.norlafen.daniApp.models.ProfileModel
import com.norlafen.daniApp.utils.APIClient
import com.norlafen.daniApp.utils.Constants
import com.norlafen.daniApp.utils.Constants.Companion.isLogged
import com.norlafen.daniApp.utils.Constants.Companion.userID
import com.norlafen.daniApp.utils.Constants.Companion.userSendRequest
import com.norlafen.daniApp.utils.Constants.Companion.userToken
import com.norlafen.daniApp.utils.Constants.Companion.userType
import com.norlafen.daniApp.utils.MyPreferenceManager
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.fragment_profile.*

class ProfileFragment : Fragment() {

    // Assigned at the start of onResume before setup runs; every method here reads it, so touching
    // it before the first onResume throws for an uninitialized lateinit.
    lateinit var sp: MyPreferenceManager
    // Set by getProfileItems over Constants.profileList; the API and Firebase callbacks call
    // notify on it after editing that list in place.
    lateinit var profileAdapter: ProfileAdapter
    // Holds the requests of getUserData and getUserOrders; cleared in onPause, and onResume asks
    // again.
    val disposables = CompositeDisposable()
    // Shared by both avatar loads: shows ic_17 while loading or when the URL is missing, and lets
    // Glide choose disk caching.
    private val requestOptions = RequestOptions()
        .placeholder(R.drawable.ic_17)
        .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)

    // Built on first use, which is the first getUserData call, so it needs the fragment to be
    // attached at that moment.
    val client by lazy { APIClient.create(requireActivity().applicationContext) }
    // Filled asynchronously by setup's Firebase listener; logout sends whatever it holds when the
    // button is tapped.
    var fcmToken:String =""
    // Reacts to the USER_LOGGED_OUT local broadcast, registered in setup, by wiping local session
    // data through logOut.
    private val userLoggedOut = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            logOut()
        }
    }
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return try {
            inflater.inflate(R.layout.fragment_profile, container, false)
        } catch (e: Exception) {
            inflater.inflate(R.layout.fragment_profile, container, false)
        }
    }
    override fun onResume() {
        super.onResume()
        // Any exception in setup is swallowed, so a failure part way leaves the screen with
        // whatever was already bound.
        try {
            sp = MyPreferenceManager.getInstance(requireActivity().applicationContext)!!
            setup()
        } catch (e: Exception) {

        }
    }

    override fun onPause() {
        super.onPause()
        // Disposing here stops callbacks from touching views after the fragment leaves the
        // foreground; onResume issues the requests again.
        disposables.clear()
    }

    private fun setup() {
        profileRecyclerView.layoutManager =
            LinearLayoutManager(requireActivity().applicationContext, LinearLayoutManager.VERTICAL,false)
        getProfileItems()

        // Only a logged-in user triggers the network and Firebase reads; otherwise the menu is
        // still built but LoginActivity is opened over it.
        if(sp.getBoolean(isLogged)){
            // Reset before the fetch so a rating from an earlier visit isn't shown while
            // getUserData is pending.
            ratingBar.rating = 0.0f;
            getUserData()
            getUserOrders()
            // Reads the user id through a new preference manager rather than sp; the result can
            // remove a menu row.
            getUserSendMandoobRequest(MyPreferenceManager(requireActivity().applicationContext).getInt(userID))
        }else{
            start_Activity(LoginActivity())
        }

        FirebaseInstanceId.getInstance().instanceId.addOnSuccessListener(requireActivity()) {
            fcmToken = it.token!!
        }
        logoutBtn.setOnClickListener {
            logout()
        }
        // Runs on every setup call, so the same receiver is registered again on each resume.
        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(userLoggedOut, IntentFilter(Constants.USER_LOGGED_OUT))
        // Clears the launcher icon badge; launchers without badge support throw, which is ignored.
        try {
            Badges.removeBadge(context)
        } catch (ex: BadgesNotSupportedException) {
        }
    }
    private fun logout() {
        // Sends the current push token under "token" to Constants.logout, which receives the
        // application context.
        val obj = JsonObject().also {
            it.addProperty("token",fcmToken)

        }
        Constants.logout(requireActivity().applicationContext, obj)

    }

    // Clears all stored preferences, then writes isLogged false explicitly so later checks in
    // setup and setItems see a logged-out user.
    fun logOut() {
        sp.clearPreferences()
        sp.putBoolean(isLogged,false)
    }
    fun start_Activity(activity: Activity){
        // Only the class of the passed Activity is used; the instance itself is never started.
        val intent = Intent(this.activity, activity.javaClass)
        requireActivity().startActivity(intent)
        requireActivity().overridePendingTransition(R.anim.slide_in_right,R.anim.slide_out_left)
    }

    private fun setItems(){
        // Replaces the shared list each time. Example: a logged-in non-driver gets 0 balance, 1
        // orders, 2 rates, 3 settings, 4 joinToUs, then five more rows, ten in all; a driver gets
        // income at 1 instead of joinToUs, also ten; logged out gives nine.
        Constants.profileList = ArrayList()
        Constants.profileList.add(ProfileModel(ContextCompat.getDrawable(requireActivity().applicationContext, R.drawable.ic_balance_)!!,requireActivity().applicationContext.getString(R.string.balance),0.0,0))
        if(sp.getBoolean(isLogged)){
            // The income row shifts orders and rates down by one for drivers, which is why the
            // callbacks branch on userType.
            if(sp.getString(userType) == "driver"){
                Constants.profileList.add(ProfileModel(ContextCompat.getDrawable(requireActivity().applicationContext, R.drawable.ic_balance_)!!,requireActivity().applicationContext.getString(R.string.totalIncome),0.0,0))
            }
        }
        Constants.profileList.add(ProfileModel(ContextCompat.getDrawable(requireActivity().applicationContext, R.drawable.ic_profile_orders)!!,requireActivity().applicationContext.getString(R.string.orders_),0.0,0))
        Constants.profileList.add(ProfileModel(ContextCompat.getDrawable(requireActivity().applicationContext, R.drawable.ic_rating)!!,requireActivity().applicationContext.getString(R.string.rates_),0.0,0))
        Constants.profileList.add(ProfileModel(ContextCompat.getDrawable(requireActivity().applicationContext, R.drawable.ic_settings)!!,requireActivity().applicationContext.getString(R.string.accountSettings),0.0,2))
        if(sp.getBoolean(isLogged)){
            // Only non-drivers get the joinToUs row at index 4; getUserSendMandoobRequest may
            // remove it later.
            if(sp.getString(userType) != "driver"){
                Constants.profileList.add(ProfileModel(ContextCompat.getDrawable(requireActivity().applicationContext, R.drawable.ic_became_mandoob)!!,requireActivity().applicationContext.getString(R.string.joinToUs),0.0,2))
            }
        }
        Constants.profileList.add(ProfileModel(ContextCompat.getDrawable(requireActivity().applicationContext, R.drawable.ic_more)!!,requireActivity().applicationContext.getString(R.string.terms),0.0,2))
        Constants.profileList.add(ProfileModel(ContextCompat.getDrawable(requireActivity().applicationContext, R.drawable.ic_more)!!,requireActivity().applicationContext.getString(R.string.privacy),0.0,2))
        Constants.profileList.add(ProfileModel(ContextCompat.getDrawable(requireActivity().applicationContext, R.drawable.ic_rating)!!,requireActivity().applicationContext.getString(R.string.rateApp),0.0,2))
        Constants.profileList.add(ProfileModel(ContextCompat.getDrawable(requireActivity().applicationContext, R.drawable.ic_call)!!,requireActivity().applicationContext.getString(R.string.whatsapp),0.0,2))
        Constants.profileList.add(ProfileModel(ContextCompat.getDrawable(requireActivity().applicationContext, R.drawable.ic_info)!!,requireActivity().applicationContext.getString(R.string.contactUs),0.0,2))

    }
    // Name and avatar come first from values cached in preferences, so something shows before
    // getUserData returns.
    private fun getProfileItems() {
        setItems()
        profileAdapter = ProfileAdapter(Constants.profileList,requireActivity().applicationContext)
        profileRecyclerView.adapter = profileAdapter
        userNameLbl.text = sp.getString(Constants.userName)
        Glide.with(requireActivity().applicationContext)
            .setDefaultRequestOptions(requestOptions)
            .load(sp.getString(Constants.userImageUrl))
            .transform(CenterCrop(), RoundedCorners(60))
            .into(profileImg)
    }

    // On success overwrites the cached name and avatar, sets the rating, stores the returned role,
    // then writes balance, income and rating into the rows for that role.
    fun getUserData() {
        disposables.add(client.getUserData(
            sp.getString(userToken).toString())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {
                    userNameLbl.text = it.data.name
                    Glide.with(requireActivity().applicationContext)
                        .setDefaultRequestOptions(requestOptions)
                        .load(it.data.image)
                        .transform(CenterCrop(), RoundedCorners(60))
                        .into(profileImg)
                    ratingBar.rating = it.data.rate.toFloat()
                    // The role is saved before the branch below, so the indices chosen follow the
                    // server's role, not the one setItems used.
                    sp.putString(userType, it.data.role)
                    if(sp.getString(userType) == "driver"){
                        // Driver layout: balance at 0, income at 1, rates at 3; each changed row
                        // is notified on its own rather than redrawing the list.
                        Constants.profileList[0].number = it.data.balance
                        Constants.profileList[1].number = it.data.income
                        // The row gets the value read back from the bar after the assignment
                        // above.
                        Constants.profileList[3].number = ratingBar.rating.toDouble()
                        profileAdapter.notifyItemChanged(0)
                        profileAdapter.notifyItemChanged(1)
                        profileAdapter.notifyItemChanged(3)
                    }else{
                        // Non-driver layout has no income row, so rates sits at 2.
                        Constants.profileList[0].number = it.data.balance
                        Constants.profileList[2].number = ratingBar.rating.toDouble()
                        profileAdapter.notifyItemChanged(0)
                        profileAdapter.notifyItemChanged(2)
                    }
                },
                {
                    // The rows keep what they show; the next onResume asks again.
                }
            ))
    }
    // Skipped when the fragment has no activity; the result only sets the order count row.
    private fun getUserOrders() {
        if (this@ProfileFragment.activity != null) {
            disposables.add(client.getUserOrders(
                sp.getString(userToken).toString())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    {
                        // Checked again because the fragment may detach while the request is in
                        // flight.
                        if (this@ProfileFragment.activity != null) {
                            // An empty order list leaves the row at the 0.0 set by setItems.
                            // Example: three orders for a non-driver set row 1 to 3.0 and notify
                            // item 1.
                            if(it.data.size > 0){
                                if(sp.getString(userType) == "driver"){
                                    Constants.profileList[2].number = it.data.size.toDouble()
                                    profileAdapter.notifyItemChanged(2)
                                }else{
                                    Constants.profileList[1].number = it.data.size.toDouble()
                                    profileAdapter.notifyItemChanged(1)
                                }
                            }
                        }
                    },
                    {
                        // As in getUserData: no retry here, onResume asks again.
                    }
                ))
        }
    }

    // Reads the node usersToMandoobs/<user_Id> once; no listener stays attached after the first
    // result.
    fun getUserSendMandoobRequest(user_Id:Int) {
        val database = FirebaseDatabase.getInstance()
        val myRef = database.reference
        myRef.child("usersToMandoobs").child(user_Id.toString()).addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                // Only a non-empty map value is inspected; any other shape is ignored.
                if (dataSnapshot.childrenCount > 0 && dataSnapshot.value is HashMap<*, *>) {
                    val hashMap = dataSnapshot.value as HashMap<*, *>
                    if(hashMap["sendRequest"] != null){
                        val sendRequest = hashMap["sendRequest"] as? Boolean
                        if (sendRequest!!) {
                            if(MyPreferenceManager(requireActivity().applicationContext).getString(userType) != "driver"){
                                // Sets the shared flag only for non-drivers whose stored
                                // sendRequest is true.
                                userSendRequest = true
                                // A request was already sent, so drop that entry from the menu
                                if(Constants.profileList.size == 10){
                                    Constants.profileList.removeAt(4)
                                    profileAdapter.notifyDataSetChanged()
                                }
                            }

                        }
                    }
                }
            }

            override fun onCancelled(error: DatabaseError) {
                // Only the error message is printed; the menu is left unchanged.
                val code = error.message
                println(code)
            }
        })
    }

}
