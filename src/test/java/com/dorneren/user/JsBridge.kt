/*
 * Test harness that builds a ReactApplicationContext on a mocked CatalystInstance, so native
 * modules can be created and called on the JVM. The order of construction matters: first the
 * static mock of Arguments is opened, then the emitter mock is built and handed to the instance,
 * and then the context is initialised with that instance. module() builds a registry from the
 * host's packages each time it is called. Callers must close the bridge to release the static
 * mock, because Mockito allows only one static mock of a class per thread.
 */
package com.dorneren.user

import com.facebook.react.NativeModuleRegistryBuilder
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.CatalystInstance
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.WritableMap
import com.facebook.react.bridge.queue.MessageQueueThread
import com.facebook.react.bridge.queue.ReactQueueConfiguration
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter
import org.mockito.ArgumentMatchers.any
import org.mockito.ArgumentMatchers.anyString
import org.mockito.Mockito.doAnswer
import org.mockito.Mockito.mock
import org.mockito.Mockito.mockStatic
import org.mockito.Mockito.`when`
import org.robolectric.RuntimeEnvironment

/**
 * Stands in for React Native's native side, which can't load on a JVM: Arguments.createMap makes
 * Java maps, and a mocked CatalystInstance records each event that would reach JS. Modules come
 * from MainApplication's host packages as React Native takes them, then are initialised.
 */
class JsBridge : AutoCloseable {

  /**
   * Name and payload of each emitted event, in order; tests read this list to see what JS would
   * receive.
   */
  val events = mutableListOf<Pair<String, JavaOnlyMap>>()

  private val maps =
      mockStatic(Arguments::class.java).apply {
        `when`<WritableMap> { Arguments.createMap() }.thenAnswer { JavaOnlyMap() }
      }

  private val emitter =
      mock(RCTDeviceEventEmitter::class.java).also {
        // Records the event instead of forwarding it: argument 0 is the event name and argument 1
        // is the map.
        doAnswer { call -> events.add(call.getArgument<String>(0) to call.getArgument(1)) }
            .`when`(it)
            .emit(anyString(), any())
      }

  private val app = RuntimeEnvironment.getApplication() as MainApplication

  private val context =
      ReactApplicationContext(app).apply {
        val queues = mock(ReactQueueConfiguration::class.java)
        // Each queue thread is a mock whose methods do nothing, so work posted to a queue is not
        // run.
        `when`(queues.uiQueueThread).thenReturn(mock(MessageQueueThread::class.java))
        `when`(queues.nativeModulesQueueThread).thenReturn(mock(MessageQueueThread::class.java))
        `when`(queues.jsQueueThread).thenReturn(mock(MessageQueueThread::class.java))
        val instance = mock(CatalystInstance::class.java)
        `when`(instance.reactQueueConfiguration).thenReturn(queues)
        `when`(instance.getJSModule(RCTDeviceEventEmitter::class.java)).thenReturn(emitter)
        // Binds the context to the mocked instance, so getJSModule on it returns the recording
        // emitter.
        initializeWithInstance(instance)
      }

  /** The module that JS reaches under [name]. */
  fun module(name: String): NativeModule {
    val manager = app.reactNativeHost.reactInstanceManager
    val registry =
        NativeModuleRegistryBuilder(context, manager)
            .apply { manager.packages.forEach(::processPackage) }
            .build()
    // Each call builds a fresh registry, so two calls for the same name may return two instances;
    // initialize() runs the module's start-up hook before it is handed out.
    return registry.getModule(name).apply { initialize() }
  }

  /**
   * Releases the static Arguments mock; without this, the next JsBridge on the thread fails to
   * open its own.
   */
  override fun close() = maps.close()
}
