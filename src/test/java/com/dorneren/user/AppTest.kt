/*
 * Robolectric tests that start the app the way the launcher does and check the React root view it
 * shows. They also call AppInfoModule through JsBridge and check the version map it resolves.
 */
package com.dorneren.user

import android.view.ViewGroup
import com.facebook.react.ReactRootView
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.Promise
import com.facebook.soloader.SoLoader
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.ArgumentCaptor
import org.mockito.Mockito.mock
import org.mockito.Mockito.verify
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppTest {

  companion object {
    /** MainApplication inits SoLoader, which finds no native library folder under Robolectric. */
    @BeforeClass @JvmStatic fun soLoaderInTestMode() = SoLoader.setInTestMode()
  }

  /** The README's start command: the app as the launcher starts it. */
  @Test
  fun launcherOpensReactRootViewForTempapp() {
    val app = RuntimeEnvironment.getApplication() as MainApplication
    val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    // setup() takes the activity through create, start and resume, so its root view is attached
    // when it is read.
    val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()

    assertEquals(MainActivity::class.java.name, launch.component!!.className)
    val root = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ReactRootView
    assertEquals("tempapp", root.jsModuleName)
    // The root view has to use the application host's single instance manager rather than one of
    // its own.
    assertSame(app.reactNativeHost.reactInstanceManager, root.reactInstanceManager)
  }

  @Test
  fun getAppVersionResolvesTheManifestVersions() = JsBridge().use { bridge ->
    val promise = mock(Promise::class.java)
    (bridge.module("AppInfoModule") as AppInfoModule).getAppVersion(promise)

    // The module resolves a map. JsBridge makes Arguments.createMap return JavaOnlyMap, so the
    // captor can read its fields.
    val result = ArgumentCaptor.forClass(JavaOnlyMap::class.java)
    verify(promise).resolve(result.capture())
    assertEquals("1.0", result.value.getString("versionName"))
    // versionCode is read as a double and compared with a zero delta, so it must match exactly.
    assertEquals(1.0, result.value.getDouble("versionCode"), 0.0)
  }
}
