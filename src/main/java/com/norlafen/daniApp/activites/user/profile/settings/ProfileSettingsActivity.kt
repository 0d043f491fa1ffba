/*
 * Declares the account-settings screen by passing the accountSettings string resource to
 * TitleActivity.
 */
package com.norlafen.daniApp.activites.user.profile.settings

import com.norlafen.daniApp.R
import com.norlafen.daniApp.classes.TitleActivity

class ProfileSettingsActivity : TitleActivity(R.string.accountSettings)
