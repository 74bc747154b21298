/*
 * Builds a message screen from the fragment_message layout. The text box is prefilled from the
 * "text" argument, the image named by "image_uri" is loaded with Glide, and tapping the send icon
 * passes both to the subclass's sendMessage.
 */
package app.chat

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import androidx.fragment.app.Fragment
import com.bumptech.glide.Glide

abstract class BaseMessageFragment : Fragment() {

    companion object {
    }

    private var rootView: View? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_message, container, false)
        this.rootView = view

        val messageView = view.findViewById<EditText>(R.id.message)
        // Prefill only on first creation, so that after recreation the text the EditText restored
        // is not overwritten.
        if (savedInstanceState == null) {
            messageView.setText(arguments?.getString("text", "") ?: "")
        }

        val imageView = view.findViewById<ImageView>(R.id.image)
        val imageUri = arguments!!.getString("image_uri", null)
        Glide.with(imageView).load(imageUri).into(imageView)

        val sendView = view.findViewById<ImageView>(R.id.send)
        sendView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(clickedView: View) {
                // The text is read when the send icon is tapped, so edits made after creation are
                // sent.
                sendMessage(imageUri, messageView.getText().toString())
            }
        })

        return view
    }

    /**
     * Send message.
     */
    internal abstract fun sendMessage(imageUri: String, text: String)
}
