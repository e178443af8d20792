/*
 * Renders the add-or-edit server form as one Compose column: host and code fields, an account
 * section, an optional error line, and a cancel/confirm row. Every input lives in a MutableState
 * holder supplied by the caller, so typing writes straight into shared state and each read here
 * recomposes when it changes. The click handlers are separate objects built from those same
 * holders. While busy is true, all three action buttons are disabled, but the text fields stay
 * editable.
 */
package com.calvovik.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.calvovik.app.R
import kotlinx.coroutines.CoroutineScope

/**
 * Holds no state of its own. editing switches titles and labels and locks the host field.
 * serverDialogHost is passed only to the unlink action, while the add action reads the host from
 * hostField.
 */
internal class ServerDialogContent(
    private val editing: Boolean,
    private val hostField: MutableState<String>,
    private val codeField: MutableState<String>,
    private val mailField: MutableState<String>,
    private val passField: MutableState<String>,
    private val linked: MutableState<String?>,
    private val busy: MutableState<Boolean>,
    private val serverDialogHost: String?,
    private val scope: CoroutineScope,
    private val err: MutableState<Int?>,
    private val addServerOpen: MutableState<Boolean>,
    private val editHost: MutableState<String?>,
    private val knownServers: MutableState<List<String>>,
    private val showRestartDialog: MutableState<Boolean>,
) {
  /**
   * Calling the object like a function, as content(), draws the form. Reading each holder's value
   * here subscribes this composition to it.
   */
  @Composable
  operator fun invoke() {
    Column(modifier = Modifier.padding(all = 20.dp), verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start)
    {
      Text(text = stringResource(if (editing) R.string.server_edit else R.string.server_add),
          style = MaterialTheme.typography.titleLarge)
      Spacer(Modifier.height(8.dp))
      Text(text = stringResource(R.string.server_add_hint),
          style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
      Spacer(Modifier.height(16.dp))
      // The host field is disabled in edit mode, so an existing server's host cannot be changed
      // from this form.
      TextField(value = hostField.`value`,
          onValueChange =  {hostField.`value` = it}, label = {
          Text(text = stringResource(R.string.server_host))
      }, singleLine = true, enabled = !editing, modifier = Modifier.fillMaxWidth())
      Spacer(Modifier.height(12.dp))
      TextField(value = codeField.`value`,
          onValueChange =  {codeField.`value` = it}, label = {
          Text(text = stringResource(R.string.server_code))
      }, singleLine = true, modifier = Modifier.fillMaxWidth())
      Spacer(Modifier.height(20.dp))
      Text(text = stringResource(R.string.account_section),
          style = MaterialTheme.typography.bodyMedium)
      Spacer(Modifier.height(4.dp))
      Text(text = stringResource(R.string.account_hint),
          style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
      Spacer(Modifier.height(12.dp))
      // Copying linked into a local lets the null check smart-cast it, so the non-null name is
      // what reaches the string resource below.
      val currentLinked = linked.`value`
      if (currentLinked != null) {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start)
        {
          Text(text = stringResource(R.string.account_linked, currentLinked),
              modifier = Modifier.weight(1.0f), style = MaterialTheme.typography.bodyLarge)
          // Unlike the cancel handler, this ConfirmServerDialog is not wrapped in remember, so a
          // new instance is built on every recomposition.
          TextButton(onClick = ConfirmServerDialog(serverDialogHost, scope, busy, linked), enabled = !busy.`value`) {
            Text(text = stringResource(R.string.account_unlink))
          }
        }
      } else {
        // The email and password fields appear only when no account is linked. Once linked holds a
        // name, they are replaced by the linked row above.
        TextField(value = mailField.`value`,
            onValueChange =  {mailField.`value` = it}, label = {
            Text(text = stringResource(R.string.server_email))
        }, singleLine = true, modifier = Modifier.fillMaxWidth())
        Spacer(Modifier.height(12.dp))
        TextField(value = passField.`value`,
            onValueChange =  {passField.`value` = it}, label = {
            Text(text = stringResource(R.string.server_password))
        }, singleLine = true, visualTransformation = PasswordVisualTransformation(),
            modifier = Modifier.fillMaxWidth())
      }
      // err holds a string resource id, not text. Null hides the error line and its spacer, and
      // any non-null id is resolved through stringResource.
      val errRes = err.`value`
      if (errRes != null) {
        Spacer(Modifier.height(12.dp))
        Text(text = stringResource(errRes), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.error)
      }
      Spacer(Modifier.height(20.dp))
      Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.End,
          modifier = Modifier.fillMaxWidth())
      {
        // remember has no keys, so the DismissServerDialog built on the first composition is
        // reused later. It keeps the first addServerOpen and editHost holders it received.
        TextButton(onClick = remember { DismissServerDialog(addServerOpen, editHost) }, enabled = !busy.`value`) {
          Text(text = stringResource(R.string.btn_cancel))
        }
        Spacer(Modifier.width(8.dp))
        // The action is enabled only when nothing is busy and the host is non-blank. For example,
        // a host of "  " keeps it disabled, while the other fields are not checked here.
        Button(onClick = AddServerClickAction(scope, busy, err, hostField, editing, codeField, mailField,
            passField, addServerOpen, editHost, knownServers, showRestartDialog), enabled = !busy.`value`
                && hostField.`value`.isNotBlank())
        {
          // In edit mode the button reads "connect" instead of the add label used in the title.
          Text(text = stringResource(if (editing) R.string.connect else R.string.server_add))
        }
      }
    }
  }
}
