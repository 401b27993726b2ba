package net.cylarex.phonebridge3

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Each value captures nothing, so one shared instance serves every use and is never rebuilt when a
 * screen redraws.
 */
internal object ComposableSingletonsDevicesFragment {
  internal val lambda_1143346236: @Composable() (RowScope.() -> Unit) = { 
        Text("All files")
      }
  
  internal val lambda_1621345756: @Composable() (RowScope.() -> Unit) = { 
        Text("Refresh")
      }
  
  internal val lambda_2037039996: @Composable() (RowScope.() -> Unit) = { 
        Text("Notifications")
      }
  
  internal val lambda_438770711: @Composable() (RowScope.() -> Unit) = { 
        Text("Install apps access")
      }
  
  internal val lambda_370824755: @Composable() (RowScope.() -> Unit) = { 
        Text("App permissions")
      }
  
  internal val lambda_353391429: @Composable() (RowScope.() -> Unit) = { 
        Text("Screen control")
      }
  
  internal val lambda828841306: @Composable() (RowScope.() -> Unit) = { 
        Text("Add / pair device")
      }
  
  /**
   * Shows the same text as lambda_1621345756 but is a separate value; editing one label leaves the
   * other unchanged.
   */
  internal val lambda38886499: @Composable() (RowScope.() -> Unit) = { 
        Text("Refresh")
      }
  
  internal val lambda442811983: @Composable() (RowScope.() -> Unit) = { 
        Text("Open device")
      }
  
  internal val lambda1970212507: @Composable() (RowScope.() -> Unit) = { 
        Text("Receipts")
      }
  
}
