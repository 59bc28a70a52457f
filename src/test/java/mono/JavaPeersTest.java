/*
 * Checks every listener peer class under the mono package that the test classpath holds: each must
 * be registered with Runtime, declare exactly the native methods its registration table lists, be
 * activated once when built directly and not when built as a subclass, route each listener call to
 * its own n_ native method, and hold added references until cleared. peers() finds the classes by
 * walking the compiled class files. The last test drives a live SDK system against a local reader
 * server, with Robolectric shadows over the n_ methods recording each call into the shared EVENTS,
 * which the test then awaits.
 */
package mono;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.solvilio.dataman.sdk.DataManSystem;
import com.solvilio.dataman.sdk.Events;
import com.solvilio.dataman.sdk.ResultType;
import com.solvilio.mobile.barcode.sdk.ReaderDevice;
import com.solvilio.mobile.barcode.sdk.resultcollector.ComplexResult;
import com.solvilio.mobile.barcode.sdk.resultcollector.ResultCollector;
import com.solvilio.standin.StandInReader;
import com.solvilio.standin.StandInReader.Code;
import com.solvilio.standin.StandInReaderServer;

import mono.android.IGCUserPeer;
import mono.android.Runtime;
import mono.android.TypeManager;
import mono.com.solvilio.dataman.sdk.DataManSystem_OnConnectedListenerImplementor;
import mono.com.solvilio.dataman.sdk.DataManSystem_OnReadStringArrivedListenerImplementor;
import mono.com.solvilio.mobile.barcode.sdk.ReaderDevice_ReaderDeviceListenerImplementor;
import mono.com.solvilio.mobile.barcode.sdk.resultcollector.ResultCollector_ResultCollectorListenerImplementor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.ref.WeakReference;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * The Java peers of the Xamarin binding, run against the Mono runtime stand-in. Managed code does
 * not exist here: a peer's native n_ method is where a call leaves Java, so the SDK-event test
 * shadows those methods to see what reaches them.
 */
@RunWith(RobolectricTestRunner.class)
public class JavaPeersTest
{
	/**
	 * Static, so the shadow classes, which Robolectric creates itself, and the test that awaits
	 * their events share one recorder.
	 */
	static final Events EVENTS = new Events();

	/** Every peer class in the build, each loaded and initialized. */
	private static List<Class<?>> peers() throws Exception
	{
		// The resource URL is turned into a file-system path, so this only works while the classes
		// sit in a directory on the default file system.
		Path dir = Paths.get(JavaPeersTest.class.getClassLoader().getResource("mono/com/solvilio").toURI());
		// Three levels up from the scanned directory is the classpath root, so a class file
		// relativized against it gives its package path.
		Path root = dir.getParent().getParent().getParent();
		List<Class<?>> peers = new ArrayList<Class<?>>();
		try (Stream<Path> files = Files.walk(dir))
		{
			// Only files whose names end in Implementor.class are taken as peers.
			for (Path file : files.filter(f -> f.toString().endsWith("Implementor.class")).collect(Collectors.toList()))
			{
				// Separators become dots, turning the relative path into a binary class name that
				// still ends in ".class", which is cut off next.
				String name = root.relativize(file).toString().replace(file.getFileSystem().getSeparator(), ".");
				// initialize is true, so any registration done while a peer loads has happened
				// before a test asks Runtime about it.
				peers.add(Class.forName(name.substring(0, name.length() - ".class".length()), true, JavaPeersTest.class.getClassLoader()));
			}
		}
		// Pins the number of peers, so adding or losing one fails here instead of going unchecked.
		assertEquals(29, peers.size());
		return peers;
	}

	@Test
	public void loadingRegistersAndConstructingActivatesOnce() throws Exception
	{
		// Distinct registered type names; the final check of 29 means no two peers share a type.
		Set<String> types = new HashSet<String>();
		for (Class<?> peer : peers())
		{
			String type = Runtime.getRegisteredType(peer);
			assertNotNull(peer.getName(), type);
			types.add(type);
			// Each native method is keyed as name plus descriptor, such as n_x:(I)V; sorted sets
			// make the comparison ignore order.
			Set<String> natives = new TreeSet<String>();
			for (Method m : peer.getDeclaredMethods())
				if (Modifier.isNative(m.getModifiers()))
					natives.add(m.getName() + ":" + MethodType.methodType(m.getReturnType(), m.getParameterTypes()).toMethodDescriptorString());
			Set<String> table = new TreeSet<String>();
			for (String entry : Runtime.getRegisteredMethods(peer).split("\n"))
				table.add(entry.substring(0, entry.indexOf(':', entry.indexOf(':') + 1)));
			// Equal sets mean every native method is registered and no table entry names a method
			// the peer lacks.
			assertEquals(peer.getName(), natives, table);
			// Building the peer itself must record exactly one activation, with its registered
			// type.
			assertEquals(peer.getName(), Collections.singletonList(type), TypeManager.getActivations(peer.getConstructor().newInstance()));
			// Building it through a subclass must record no activation at all.
			assertEquals(peer.getName(), Collections.emptyList(), TypeManager.getActivations(subclassOf(peer)));
		}
		assertEquals(29, types.size());
	}

	/** A new instance of an empty subclass of the peer, defined beside it, whose constructor only calls super(). */
	private static Object subclassOf(Class<?> peer) throws Exception
	{
		// Internal name with slashes; the new class is named by it plus "Subclass" and extends it.
		String base = Type.getInternalName(peer);
		// COMPUTE_MAXS makes ASM work out stack and local sizes, so the zeros passed to visitMaxs
		// are ignored.
		ClassWriter cw = new ClassWriter(ClassWriter.COMPUTE_MAXS);
		// Class file version 17 needs a test JVM of Java 17 or later.
		cw.visit(Opcodes.V17, Opcodes.ACC_PUBLIC, base + "Subclass", null, base, null);
		MethodVisitor init = cw.visitMethod(Opcodes.ACC_PUBLIC, "<init>", "()V", null, null);
		init.visitVarInsn(Opcodes.ALOAD, 0);
		init.visitMethodInsn(Opcodes.INVOKESPECIAL, base, "<init>", "()V", false);
		init.visitInsn(Opcodes.RETURN);
		init.visitMaxs(0, 0);
		cw.visitEnd();
		// Lookup.defineClass defines only in the lookup class's package, so a private lookup in
		// the peer puts the subclass beside it, in its loader.
		return MethodHandles.privateLookupIn(peer, MethodHandles.lookup()).defineClass(cw.toByteArray()).getConstructor().newInstance();
	}

	@Test
	public void everyCallbackLeavesJavaAtItsOwnNativeMethod() throws Exception
	{
		// Every method of each interface except IGCUserPeer is called on a fresh peer.
		for (Class<?> peer : peers())
			for (Class<?> listener : peer.getInterfaces())
				if (listener != IGCUserPeer.class)
					for (Method m : listener.getMethods())
					{
						Object[] args = new Object[m.getParameterCount()];
						for (int i = 0; i < args.length; i++)
							args[i] = Array.get(Array.newInstance(m.getParameterTypes()[i], 1), 0);
						try
						{
							m.invoke(peer.getConstructor().newInstance(), args);
							// Reached only when the call returned without reaching a native
							// method.
							fail(peer.getName() + "." + m.getName());
						}
						catch (InvocationTargetException e)
						{
							// A native method with nothing bound throws UnsatisfiedLinkError with
							// itself as the top frame, which must be the peer's n_ plus the
							// interface method's name.
							assertTrue(e.getCause() instanceof UnsatisfiedLinkError);
							StackTraceElement top = e.getCause().getStackTrace()[0];
							assertEquals(peer.getName() + ".n_" + m.getName(), top.getClassName() + "." + top.getMethodName());
						}
					}
	}

	@Test
	public void referencesAreKeptUntilCleared() throws Exception
	{
		// Strong references to the peers for the whole test, so only a peer's own references can
		// keep its object alive.
		List<IGCUserPeer> peers = new ArrayList<IGCUserPeer>();
		List<WeakReference<Object>> refs = new ArrayList<WeakReference<Object>>();
		for (Class<?> peer : peers())
		{
			IGCUserPeer p = (IGCUserPeer) peer.getConstructor().newInstance();
			// Clears first so each peer starts with no references.
			p.monodroidClearReferences();
			peers.add(p);
			// The object is created in keep(), so no local variable in this frame keeps it alive.
			refs.add(keep(p));
		}
		// After a collection each object must still be reachable through its peer.
		System.gc();
		for (WeakReference<Object> ref : refs)
			assertNotNull(ref.get());
		for (IGCUserPeer p : peers)
			p.monodroidClearReferences();
		// System.gc is only a request, so it is retried up to 200 times at 50 ms, about ten
		// seconds, until every weak reference has cleared.
		for (int i = 0; i < 200 && refs.stream().anyMatch(r -> r.get() != null); i++)
		{
			System.gc();
			Thread.sleep(50);
		}
		for (int i = 0; i < refs.size(); i++)
			assertEquals(peers.get(i).getClass().getName(), null, refs.get(i).get());
	}

	private static WeakReference<Object> keep(IGCUserPeer peer)
	{
		Object obj = new Object();
		peer.monodroidAddReference(obj);
		return new WeakReference<Object>(obj);
	}

	@Test
	@Config(instrumentedPackages = "mono.com.solvilio", shadows = {ShadowConnected.class, ShadowReadString.class, ShadowCollector.class, ShadowReaderDevice.class})
	public void sdkEventsReachTheNativeMethodsWithTheirArguments() throws Exception
	{
		StandInReaderServer server = new StandInReaderServer(new StandInReader("admin", "",
				Collections.singletonList(Collections.singletonList(new Code("ABC123", "QR")))));
		HandlerThread callbacks = new HandlerThread("callbacks");
		callbacks.start();
		ExecutorService executor = Executors.newSingleThreadExecutor();
		DataManSystem dms = DataManSystem.createDataManSystemOverEthernet(InetAddress.getLoopbackAddress(), server.getPort(), new Handler(callbacks.getLooper()));
		try
		{
			dms.setResultTypes(EnumSet.of(ResultType.READ_STRING, ResultType.READ_XML));
			// The implementors are built directly; the shadows in @Config replace their n_
			// methods, and instrumentedPackages makes those classes shadowable.
			dms.setOnConnectedListener(new DataManSystem_OnConnectedListenerImplementor());
			// The collector takes over the system's result listeners, so it comes first.
			ResultCollector collector = new ResultCollector(dms, EnumSet.of(ResultType.READ_XML), executor);
			collector.setResultCollectorListener(new ResultCollector_ResultCollectorListenerImplementor());
			dms.setOnReadStringArrivedListener(new DataManSystem_OnReadStringArrivedListenerImplementor());
			dms.connect();
			assertSame(dms, EVENTS.await("n_onConnected")[1]);
			dms.sendCommand("TRIGGER ON");
			Object[] read = EVENTS.await("n_onReadStringArrived");
			assertSame(dms, read[1]);
			assertEquals("ABC123", read[3]);
			ComplexResult result = (ComplexResult) EVENTS.await("n_onComplexResultArrived")[1];
			// read[2] is the id given to the read-string callback; matching it to the first simple
			// result's id ties both events to the one read.
			assertEquals(read[2], result.getSimpleResults().get(0).getResultId().getResultId());
		}
		finally
		{
			// Runs even when an await fails, so the server, thread and executor are always
			// released.
			dms.disconnect();
			server.close();
			callbacks.quitSafely();
			executor.shutdown();
		}

		Context context = RuntimeEnvironment.getApplication();
		ReaderDevice device = ReaderDevice.getMXDevice(context);
		device.setReaderDeviceListener(new ReaderDevice_ReaderDeviceListenerImplementor());
		assertTrue(device.startAvailabilityListening());
		context.sendBroadcast(new Intent("com.solvilio.mxconnect.action.MX_ATTACHED"));
		// Idling the main looper runs the queued broadcast delivery before the event is awaited.
		shadowOf(Looper.getMainLooper()).idle();
		assertSame(device, EVENTS.await("n_onAvailabilityChanged")[1]);
	}

	/**
	 * Each shadow replaces one n_ method and records its arguments under that method's name.
	 */
	@Implements(DataManSystem_OnConnectedListenerImplementor.class)
	public static class ShadowConnected
	{
		@Implementation
		protected void n_onConnected(DataManSystem dms) { EVENTS.add("n_onConnected", dms); }
	}

	@Implements(DataManSystem_OnReadStringArrivedListenerImplementor.class)
	public static class ShadowReadString
	{
		@Implementation
		protected void n_onReadStringArrived(DataManSystem dms, int id, String text) { EVENTS.add("n_onReadStringArrived", dms, id, text); }
	}

	@Implements(ResultCollector_ResultCollectorListenerImplementor.class)
	public static class ShadowCollector
	{
		@Implementation
		protected void n_onComplexResultArrived(ComplexResult result) { EVENTS.add("n_onComplexResultArrived", result); }
	}

	@Implements(ReaderDevice_ReaderDeviceListenerImplementor.class)
	public static class ShadowReaderDevice
	{
		@Implementation
		protected void n_onAvailabilityChanged(ReaderDevice device) { EVENTS.add("n_onAvailabilityChanged", device); }
	}
}
