/*
 * Declares the contact screen by passing the contactUs string resource to TitleActivity.
 */
package com.norlafen.daniApp.activites.contact

import com.norlafen.daniApp.R
import com.norlafen.daniApp.classes.TitleActivity

class ContactUsActivity : TitleActivity(R.string.contactUs)
