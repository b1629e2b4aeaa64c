package com.velriren.flutter_passage_app.utils

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.velriren.flutter_passage_app.R

object ToastUtils {
    private var centerToast : Toast? = null
    fun showToastInCenter(toast: String?,context: Context,color : Int = R.color.white) {
        // One Toast is reused so new text replaces the shown message instead of queueing another.
        if(centerToast == null ) {
            centerToast = Toast.makeText(context,toast,Toast.LENGTH_LONG)
        } else {
            centerToast?.setText(toast)
        }
        centerToast?.apply {
            setGravity(Gravity.CENTER,0,0)
            // Where the toast has its default view, a LinearLayout whose first child is the
            // TextView, it is coloured. A text toast has no view on Android 11+ for apps that
            // target 30+: it then shows its text as it is.
            (view as? LinearLayout)?.let { layout ->
                layout.setBackgroundColor(context.resources.getColor(color))
                val textView = layout.getChildAt(0) as TextView
                // White background gets black text; any other colour gets white text.
                if(color != R.color.white) {
                    textView.setTextColor(Color.WHITE)
                } else {
                    textView.setTextColor(Color.BLACK)
                }
                setView(layout)
            }
            show()
        }
    }

}
