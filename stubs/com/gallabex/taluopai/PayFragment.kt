// Stand-in for the pay page: billing is not rebuilt here, so it says that paying isn't available
// and leaves the app unpaid.
package com.gallabex.taluopai

import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment

class PayFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) =
        TextView(inflater.context).apply { setText(R.string.pay_unavailable) }
}
