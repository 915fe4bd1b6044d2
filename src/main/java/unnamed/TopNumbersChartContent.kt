package unnamed

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView

/**
 * A fixed title sits above an Android view that fills the rest of the column; AndroidView runs
 * update after creating the view and again when topNumbers changes.
 */
@Composable
fun TopNumbersChartContent(topNumbers: List<TopNumber>) {
    Column(
        modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.Top
    ) {
        Text(
            text = "အထိုးအများဆုံး ဂဏန်း (၅) ကွက်",
            fontWeight = FontWeight.Bold,
            fontSize = 16.sp
        )
        Spacer(modifier = Modifier.height(8.dp))
        AndroidView(
            factory = cc.x,
            modifier = Modifier.fillMaxSize(),
            update = go0(
                topNumbers
            )
        )
    }
}
