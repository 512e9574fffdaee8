/*
 * Runs a desktop Compose application with a decorated main window that can open a decorated
 * dialog. A single dialogOpen flag in the application scope links the two windows. Clicking the
 * window's text sets the flag, the dialog is composed only while the flag is true, and the
 * dialog's close request clears it so the dialog leaves composition.
 */
package dev.obriria.window.example

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.clickable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogWindow
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberDialogState
import dev.obriria.window.DecoratedDialogBody
import dev.obriria.window.DecoratedWindow
import dev.obriria.window.DialogTitleBar
import dev.obriria.window.LocalDialogTitleBarInfo
import dev.obriria.window.LocalTitleBarInfo
import dev.obriria.window.TitleBar

/** A decorated window whose button opens a decorated dialog. Closing the window quits. */
fun main() = application {
    // remember keeps the flag across recompositions of the application block, so the dialog is not
    // closed again on every recomposition.
    var dialogOpen by remember { mutableStateOf(false) }
    DecoratedWindow(onCloseRequest = ::exitApplication, title = "Example", minimumSize = DpSize(480.dp, 320.dp)) {
        // The title bar shows the title passed to DecoratedWindow, which it reads from
        // LocalTitleBarInfo.
        TitleBar { BasicText(LocalTitleBarInfo.current.title, Modifier.align(Alignment.CenterHorizontally)) }
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            BasicText("Open dialog", Modifier.clickable { dialogOpen = true }.padding(8.dp))
        }
    }
    if (dialogOpen) {
        // The dialog drops the system frame, and DecoratedDialogBody draws its own title bar
        // inside it.
        DialogWindow(
            onCloseRequest = { dialogOpen = false },
            state = rememberDialogState(size = DpSize(360.dp, 200.dp)),
            title = "Example dialog",
            undecorated = true,
        ) {
            DecoratedDialogBody("Example dialog", null, undecorated = true) {
                DialogTitleBar { BasicText(LocalDialogTitleBarInfo.current.title, Modifier.align(Alignment.CenterHorizontally)) }
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { BasicText("A decorated dialog") }
            }
        }
    }
}
