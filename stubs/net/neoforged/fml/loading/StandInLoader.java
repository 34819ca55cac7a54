package net.neoforged.fml.loading;

import java.io.*;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.Stream;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.launch.platform.container.*;
import org.spongepowered.asm.logging.*;
import org.spongepowered.asm.mixin.*;
import org.spongepowered.asm.mixin.transformer.*;
import org.spongepowered.asm.service.*;

/**
 * Stand-in for NeoForge's mod loading: hands the mixin config that neoforge.mods.toml names to Mixin
 * and constructs the @Mod class of its modId in a loader whose own classes pass through Mixin.
 */
public final class StandInLoader extends ClassLoader {
	private static final String[] HOSTED = {"com.gartero.irisdhtextures.", "net.irisshaders.", "com.seibel.", "examplehost."};
	private static IMixinTransformer transformer;

	private StandInLoader() {
		super(StandInLoader.class.getClassLoader());
	}

	/** Loads the mod in a fresh class loader, so with fresh static state; returns the @Mod instance. */
	public static synchronized Object start() throws Exception {
		Path toml = Path.of(StandInLoader.class.getResource("/META-INF/neoforge.mods.toml").toURI());
		String modId = tomlValue(toml, "modId");
		if (transformer == null) {
			// Mixin allows one transformer per JVM, so every loader shares it.
			MixinBootstrap.init();
			Mixins.addConfiguration(tomlValue(toml, "config"));
			MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
			Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
			gotoPhase.setAccessible(true);
			gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
			transformer = ((Service) MixinService.getService()).createTransformer();
		}
		try (Stream<Path> files = Files.walk(toml.getParent().getParent())) {
			for (Path file : (Iterable<Path>) files.filter(path -> path.toString().endsWith(".class"))::iterator) {
				ClassNode node = new ClassNode();
				new ClassReader(Files.readAllBytes(file)).accept(node, ClassReader.SKIP_CODE);
				if (node.visibleAnnotations != null && node.visibleAnnotations.stream().anyMatch(annotation ->
						annotation.desc.equals("Lnet/neoforged/fml/common/Mod;") && annotation.values.get(1).equals(modId))) {
					// The @Mod class is built only through its no-argument constructor. NeoForge's
					// loader also accepts constructors taking IEventBus, ModContainer or Dist.
					return Class.forName(node.name.replace('/', '.'), true, new StandInLoader()).getConstructor().newInstance();
				}
			}
		}
		throw new ClassNotFoundException("No @Mod class for " + modId);
	}

	private static String tomlValue(Path toml, String key) throws IOException {
		// A regex over the whole text stands in for NeoForge's TOML parsing, so the first key =
		// "..." found anywhere in the file wins.
		Matcher matcher = Pattern.compile(key + "\\s*=\\s*\"(.*)\"").matcher(Files.readString(toml));
		matcher.find();
		return matcher.group(1);
	}

	/** The untransformed bytes of a class on the class path. */
	private static byte[] readClass(String name) throws ClassNotFoundException {
		InputStream in = StandInLoader.class.getResourceAsStream("/" + name.replace('.', '/') + ".class");
		if (in == null) {
			throw new ClassNotFoundException(name);
		}
		try (in) {
			return in.readAllBytes();
		} catch (IOException exception) {
			throw new ClassNotFoundException(name, exception);
		}
	}

	@Override
	protected synchronized Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
		Class<?> loaded = findLoadedClass(name);
		// Mixin forbids loading the mixin package itself.
		if (loaded == null && Stream.of(HOSTED).anyMatch(name::startsWith) && !name.startsWith("com.gartero.irisdhtextures.mixin.")) {
			byte[] bytes = transformer.transformClassBytes(name, name, readClass(name));
			loaded = defineClass(name, bytes, 0, bytes.length);
		}
		return loaded != null ? loaded : super.loadClass(name, resolve);
	}

	/** The Mixin service and global properties that the loader gives Mixin, for a plain JVM. */
	public static final class Service extends MixinServiceAbstract implements IClassProvider, IClassBytecodeProvider, IGlobalPropertyService {
		private static final Map<IPropertyKey, Object> PROPERTIES = new HashMap<>();

		private record Key(String name) implements IPropertyKey {
		}

		IMixinTransformer createTransformer() {
			return getInternal(IMixinTransformerFactory.class).createTransformer();
		}

		public String getName() {
			return "StandIn";
		}

		public boolean isValid() {
			return true;
		}

		public IClassProvider getClassProvider() {
			return this;
		}

		public IClassBytecodeProvider getBytecodeProvider() {
			return this;
		}

		public ITransformerProvider getTransformerProvider() {
			return null;
		}

		public IClassTracker getClassTracker() {
			return null;
		}

		public IMixinAuditTrail getAuditTrail() {
			return null;
		}

		public Collection<String> getPlatformAgents() {
			return List.of();
		}

		public IContainerHandle getPrimaryContainer() {
			return new ContainerHandleVirtual(getName());
		}

		public InputStream getResourceAsStream(String name) {
			return StandInLoader.class.getClassLoader().getResourceAsStream(name);
		}

		@Override
		protected ILogger createLogger(String name) {
			return new LoggerAdapterConsole(name);
		}

		public URL[] getClassPath() {
			return new URL[0];
		}

		public Class<?> findClass(String name) throws ClassNotFoundException {
			return findClass(name, true);
		}

		public Class<?> findClass(String name, boolean initialize) throws ClassNotFoundException {
			return Class.forName(name, initialize, StandInLoader.class.getClassLoader());
		}

		public Class<?> findAgentClass(String name, boolean initialize) throws ClassNotFoundException {
			return findClass(name, initialize);
		}

		public ClassNode getClassNode(String name) throws ClassNotFoundException {
			return getClassNode(name, true, 0);
		}

		public ClassNode getClassNode(String name, boolean runTransformers) throws ClassNotFoundException {
			return getClassNode(name, runTransformers, 0);
		}

		public ClassNode getClassNode(String name, boolean runTransformers, int readerFlags) throws ClassNotFoundException {
			ClassNode node = new ClassNode();
			new ClassReader(readClass(name.replace('/', '.'))).accept(node, readerFlags);
			return node;
		}

		public IPropertyKey resolveKey(String name) {
			return new Key(name);
		}

		public <T> T getProperty(IPropertyKey key) {
			return getProperty(key, null);
		}

		public void setProperty(IPropertyKey key, Object value) {
			PROPERTIES.put(key, value);
		}

		@SuppressWarnings("unchecked")
		public <T> T getProperty(IPropertyKey key, T defaultValue) {
			return (T) PROPERTIES.getOrDefault(key, defaultValue);
		}

		public String getPropertyString(IPropertyKey key, String defaultValue) {
			return String.valueOf(getProperty(key, defaultValue));
		}
	}
}
