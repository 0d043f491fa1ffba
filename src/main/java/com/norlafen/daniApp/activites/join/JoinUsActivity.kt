/*
 * A screen whose whole content is TitleActivity's layout showing joinToUs.
 */
package com.norlafen.daniApp.activites.join

import com.norlafen.daniApp.R
import com.norlafen.daniApp.classes.TitleActivity

class JoinUsActivity : TitleActivity(R.string.joinToUs)
