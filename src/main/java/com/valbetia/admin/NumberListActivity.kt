/*
 * Base screen for a list of number strings: a subclass supplies loadNumbers and two
 * DialogClickHandler modes, and this class builds the list, the add dialog and the delete
 * confirmation. numbers is filled once in onCreate and is the adapter's only data source. Both
 * dialogs hand this activity to DialogClickHandler, so whatever changes numbers must also notify
 * numberAdapter before the rows update.
 */
package com.valbetia.admin

import android.os.Bundle
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import unnamed.AlertBuilder
import unnamed.DialogClickHandler

/** A list of closed numbers with add and delete, run through DialogClickHandler's addMode and removeMode. */
abstract class NumberListActivity(private val addMode: Int, private val removeMode: Int) : AppCompatActivity() {
    val numbers = mutableListOf<String>()
    /**
     * Public and lateinit: it is set in onCreate, and reading it earlier throws.
     */
    lateinit var numberAdapter: RecyclerView.Adapter<*>

    protected abstract fun loadNumbers(): Collection<String>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Called only here, so later changes in the store are not seen until the screen is created
        // again.
        numbers.addAll(loadNumbers())
        numberAdapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
                val row = LinearLayout(parent.context)
                // Zero width with weight 1 lets the number take all space the delete button
                // leaves.
                row.addView(TextView(parent.context).apply { textSize = 20f }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                row.addView(Button(parent.context).apply { text = "ဖျက်" })
                return object : RecyclerView.ViewHolder(row) {}.also { holder ->
                    row.getChildAt(1).setOnClickListener { confirmDelete(numbers[holder.bindingAdapterPosition]) }
                }
            }

            // Child 0 is the TextView, matching the order rows are built in onCreateViewHolder.
            override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
                ((holder.itemView as LinearLayout).getChildAt(0) as TextView).text = numbers[position]
            }

            override fun getItemCount() = numbers.size
        }
        val btnAdd = Button(this).apply { text = "ထည့်မည်" }
        btnAdd.setOnClickListener {
            val editText = EditText(this)
            AlertBuilder(this).apply {
                params.view = editText
                setPositiveButton("ထည့်မည်", DialogClickHandler(addMode, editText, this@NumberListActivity))
                setNegativeButton("ပယ်ဖျက်", null)
                show()
            }
        }
        setContentColumn(btnAdd, RecyclerView(this).apply {
            layoutManager = LinearLayoutManager(context)
            adapter = numberAdapter
        })
    }

    /**
     * The number string, not its position, is handed to the removeMode handler.
     */
    private fun confirmDelete(number: String) {
        AlertBuilder(this).apply {
            params.message = "'$number' ကို ဖျက်မှာ သေချာပြီလား?"
            setPositiveButton("ဖျက်မည်", DialogClickHandler(removeMode, this@NumberListActivity, number))
            setNegativeButton("မဖျက်ပါ", null)
            show()
        }
    }
}
