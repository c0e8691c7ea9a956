/*
 * Declares a callback that receives the dictionary key of a clicked link.
 */
package com.garvira.android.features.dictionary

import com.garvira.android.models.DictionaryKey

interface DictionaryLinkListener {
  fun onLinkClick(dictionaryKey: DictionaryKey.Dictionary)
}
