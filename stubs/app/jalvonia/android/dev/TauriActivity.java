// Stand-in for the activity Tauri generates into the app package: the app's activity base over
// WryActivity (the plugins it would notify are registered through Rust.commandHandler here).
package app.jalvonia.android.dev;

public abstract class TauriActivity extends WryActivity {
}
