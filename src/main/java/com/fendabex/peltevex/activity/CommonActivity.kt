/*
 * Extensions that cast a framework Fragment's host activity to the unauthed or authed contract,
 * throwing if the cast fails.
 */
package com.fendabex.peltevex.activity

import android.app.Fragment

@Deprecated("Fragments and getActivity are deprecated")
fun Fragment.requireCommonUnauthed(): ICommonUnauthed = this.activity as ICommonUnauthed

@Deprecated("Fragments and getActivity are deprecated")
fun Fragment.requireCommonAuthed(): ICommonAuthed = this.activity as ICommonAuthed
