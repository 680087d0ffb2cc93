// Stands in for the view accessors that the retired kotlin-android-extensions plugin generated for
// layout activity_new_report (kotlinx.android.synthetic.main.activity_new_report.*): one extension
// property per view id that NewReportActivity uses, looked up in the activity's content view.
package kotlinx.android.synthetic.main.activity_new_report

import android.app.Activity
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.RadioGroup
import androidx.appcompat.widget.SwitchCompat
import androidx.constraintlayout.widget.Group
import com.google.android.material.textfield.TextInputLayout
import com.motorola.ptt.R
import com.toptoche.searchablespinner.SearchableSpinner
import android.widget.Spinner

val Activity.tool_bar: View get() = findViewById(R.id.tool_bar)
val Activity.switch_show_all_forms: SwitchCompat get() = findViewById(R.id.switch_show_all_forms)
val Activity.edit_text_report_name: EditText get() = findViewById(R.id.edit_text_report_name)
val Activity.text_input_report_name: TextInputLayout get() = findViewById(R.id.text_input_report_name)
val Activity.radio_group_report_date: RadioGroup get() = findViewById(R.id.radio_group_report_date)
val Activity.group_date_range: Group get() = findViewById(R.id.group_date_range)
val Activity.edit_text_start_date: EditText get() = findViewById(R.id.edit_text_start_date)
val Activity.edit_text_end_date: EditText get() = findViewById(R.id.edit_text_end_date)
val Activity.spinner_form: SearchableSpinner get() = findViewById(R.id.spinner_form)
val Activity.spinner_question: SearchableSpinner get() = findViewById(R.id.spinner_question)
val Activity.spinner_aggregation: Spinner get() = findViewById(R.id.spinner_aggregation)
val Activity.spinner_axis: Spinner get() = findViewById(R.id.spinner_axis)
val Activity.send_btn: Button get() = findViewById(R.id.send_btn)
