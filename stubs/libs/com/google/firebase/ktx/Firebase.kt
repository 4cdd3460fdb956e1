// Stand-in for com.google.firebase:firebase-common-ktx (the `Firebase` receiver object), which no registry serves.
package com.google.firebase.ktx

object Firebase
