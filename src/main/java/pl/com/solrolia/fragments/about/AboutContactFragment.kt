/*
 * Shows the developer contact screen and turns taps on its rows into outgoing intents.
 * onCreateView inflates the layout and registers the fragment as the single click listener for
 * seven rows. onClick then switches on the tapped view's id and starts an email chooser, a browser
 * link or a store page. The fragment keeps no state between taps.
 */
package pl.com.solrolia.fragments.about

import android.app.Fragment
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import pl.com.solrolia.R

/**
 * Fragment container with contact information for developer
 */
class AboutContactFragment : Fragment(), View.OnClickListener {

    /**
     * attachToRoot is false because the fragment framework adds the returned view to the container
     * itself.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_about_dev, container, false)
        view.findViewById<LinearLayout>(R.id.sendEmail).setOnClickListener(this)
        view.findViewById<LinearLayout>(R.id.facebook).setOnClickListener(this)
        view.findViewById<LinearLayout>(R.id.googlePlay).setOnClickListener(this)
        view.findViewById<LinearLayout>(R.id.website).setOnClickListener(this)
        view.findViewById<LinearLayout>(R.id.donation).setOnClickListener(this)
        view.findViewById<LinearLayout>(R.id.otherApps).setOnClickListener(this)
        view.findViewById<LinearLayout>(R.id.privacyPolicy).setOnClickListener(this)

        return view
    }

    /**
     * An id that matches none of the branches falls through the when and does nothing.
     */
    override fun onClick(v: View) {
        v.apply {
            when(id){
                R.id.sendEmail -> {
                    // ACTION_SENDTO with a mailto URI limits the handlers to email apps, and the
                    // subject is prefilled from EMAIL_TITLE.
                    val intent = Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", EMAIL, null))
                    intent.putExtra(Intent.EXTRA_SUBJECT, EMAIL_TITLE)
                    // Wrapping the intent in a chooser makes the user pick an app on every tap
                    // instead of reusing a default.
                    startActivity(Intent.createChooser(intent, "Send email..."))
                }

                R.id.website -> {
                    val intent = Intent(Intent.ACTION_VIEW)
                    intent.data = Uri.parse("http://www.app-site.example")
                    startActivity(intent)
                }

                R.id.facebook -> {
                    val intent = Intent(Intent.ACTION_VIEW)
                    intent.data = Uri.parse("https://www.facebook.com/exampleapp")
                    startActivity(intent)
                }

                R.id.donation -> {
                    val intent = Intent(Intent.ACTION_VIEW)
                    intent.data = Uri.parse("https://www.paypal.com/cgi-bin/webscr?cmd=_s-xclick&hosted_button_id=YOUR_HOSTED_BUTTON_ID")
                    startActivity(intent)
                }

                R.id.googlePlay -> {
                    val intent = Intent(Intent.ACTION_VIEW)
                    // The market URI is built from the hosting activity's package name, so this
                    // branch needs the fragment to be attached.
                    intent.data = Uri.parse("market://details?id=" + activity.packageName)
                    startActivity(intent)
                }

                R.id.otherApps -> {
                    val intent = Intent(Intent.ACTION_VIEW)
                    intent.data = Uri.parse("https://play.google.com/store/apps/developer?id=Example+Developer")
                    startActivity(intent)
                }

                R.id.privacyPolicy -> {
                    val intent = Intent(Intent.ACTION_VIEW)
                    intent.data = Uri.parse("http://www.app-site.example/policy.html")
                    startActivity(intent)
                }
            }
        }

    }

    /**
     * These are compile-time constants, so they can also be read without an instance.
     */
    companion object {
        const val EMAIL = "developer@mail.example"
        const val EMAIL_TITLE = "Road Recorder"
    }
}
