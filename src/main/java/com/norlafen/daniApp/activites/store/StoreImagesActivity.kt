/*
 * Reads a Places Place from the storeData extra, shows its name as the title and lists its photos'
 * attributions.
 */
package com.norlafen.daniApp.activites.store

import android.os.Bundle
import com.google.android.libraries.places.api.model.Place
import com.norlafen.daniApp.R
import com.norlafen.daniApp.classes.TitleActivity
import kotlinx.android.synthetic.main.activity_title.*

// The store's photos, for the place handed over as storeData.
class StoreImagesActivity : TitleActivity(R.string.app_name) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val place = intent.getSerializableExtra("storeData") as Place
        titleTxt.text = place.name
        // One line per photo's attributions. A place with no photo metadata gives empty text.
        detailTxt.text = place.photoMetadatas.orEmpty().joinToString("\n") { it.attributions }
    }
}
