package com.welvenix.app.feature.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welvenix.app.AuthActionState
import com.welvenix.app.core.config.AppConfig
import com.welvenix.app.core.ui.WelveNixColors

/** 手机号登录 / 注册页；注册时多一个称呼输入框。 */
@Composable
fun AuthScreen(
    actionState: AuthActionState,
    onSignIn: (String, String) -> Unit,
    onSignUp: (String, String, String) -> Unit,
    onDismissMessage: () -> Unit,
) {
    var mode by rememberSaveable { mutableStateOf(AuthMode.SignIn) }
    var phone by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    var name by rememberSaveable { mutableStateOf("") }
    val loading = actionState is AuthActionState.Loading
    val uriHandler = LocalUriHandler.current

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 28.dp, vertical = 64.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Text("WelveNix", fontSize = 30.sp, fontWeight = FontWeight.Black, color = WelveNixColors.Pink)
        Text(if (mode == AuthMode.SignIn) "商家登录" else "商家注册", fontSize = 20.sp, fontWeight = FontWeight.Bold)
        OutlinedTextField(
            value = phone,
            onValueChange = { phone = it },
            label = { Text("手机号") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
            modifier = Modifier.fillMaxWidth(),
        )
        OutlinedTextField(
            value = password,
            onValueChange = { password = it },
            label = { Text("密码") },
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            modifier = Modifier.fillMaxWidth(),
        )
        if (mode == AuthMode.SignUp) {
            OutlinedTextField(
                value = name,
                onValueChange = { name = it },
                label = { Text("称呼") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
        }
        if (actionState is AuthActionState.Failed) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(actionState.message, color = Color(0xFFD92D4A), modifier = Modifier.weight(1f))
                TextButton(onClick = onDismissMessage) { Text("关闭") }
            }
        }
        Button(
            onClick = { if (mode == AuthMode.SignIn) onSignIn(phone, password) else onSignUp(phone, password, name) },
            enabled = !loading,
            modifier = Modifier.fillMaxWidth().height(50.dp),
        ) {
            if (loading) CircularProgressIndicator(Modifier.size(20.dp), color = Color.White, strokeWidth = 2.dp)
            else Text(if (mode == AuthMode.SignIn) "登录" else "注册", fontWeight = FontWeight.Bold)
        }
        TextButton(
            onClick = {
                onDismissMessage()
                mode = if (mode == AuthMode.SignIn) AuthMode.SignUp else AuthMode.SignIn
            },
            modifier = Modifier.align(Alignment.CenterHorizontally),
        ) {
            Text(if (mode == AuthMode.SignIn) "没有账号？注册" else "已有账号？登录")
        }
        Row(modifier = Modifier.align(Alignment.CenterHorizontally), verticalAlignment = Alignment.CenterVertically) {
            Text("登录即同意", color = WelveNixColors.Muted, fontSize = 12.sp)
            TextButton(onClick = { uriHandler.openUri(AppConfig.privacyPolicyUrl) }) { Text("隐私政策", fontSize = 12.sp) }
            TextButton(onClick = { uriHandler.openUri(AppConfig.termsOfServiceUrl) }) { Text("用户协议", fontSize = 12.sp) }
        }
    }
}
