/*
 * Stand-in for the loader's launch: starts the stand-in game with the mods on the class path.
 * Game, mod API and mod classes are loaded by a class loader that runs them through sponge-mixin's
 * transformer; every fabric.mod.json found adds its mixin configs and client entrypoints. Then it
 * calls the entrypoints and the game's main class, args[0], with the other arguments.
 */
package com.lorvevik.stubs.loader;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

public final class GameLauncher extends URLClassLoader {
    static GameLauncher loader;
    private IMixinTransformer transformer;

    private GameLauncher(URL[] urls) {
        super(urls, GameLauncher.class.getClassLoader());
    }

    public static void main(String[] args) throws Exception {
        List<URL> urls = new ArrayList<>();
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            urls.add(new File(entry).toURI().toURL());
        }
        loader = new GameLauncher(urls.toArray(URL[]::new));
        Thread.currentThread().setContextClassLoader(loader);
        MixinBootstrap.init();
        MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
        List<String> entrypoints = new ArrayList<>();
        for (URL url : Collections.list(loader.findResources("fabric.mod.json"))) {
            JsonObject mod;
            try (InputStream in = url.openStream()) {
                mod = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            }
            System.out.println("[loader] mod " + mod.get("id").getAsString());
            if (mod.has("mixins")) mod.getAsJsonArray("mixins").forEach(config -> Mixins.addConfiguration(config.getAsString()));
            JsonObject points = mod.getAsJsonObject("entrypoints");
            // Fabric Loader also accepts entrypoints and mixin configs written as objects, such as
            // an entrypoint with a value field. Here getAsString throws on an object, so only
            // plain strings work.
            if (points != null && points.has("client")) points.getAsJsonArray("client").forEach(point -> entrypoints.add(point.getAsString()));
        }
        MixinLoaderService.instance.gotoDefaultPhase();
        loader.transformer = MixinLoaderService.instance.transformer();
        // On a client, Fabric Loader also runs each mod's main entrypoints before the client ones,
        // and it calls them from within the game's own startup. Here only client entrypoints run,
        // and they run before the game's main method.
        for (String entrypoint : entrypoints) {
            Object mod = loader.loadClass(entrypoint).getDeclaredConstructor().newInstance();
            mod.getClass().getMethod("onInitializeClient").invoke(mod);
        }
        loader.loadClass(args[0]).getMethod("main", String[].class)
                .invoke(null, (Object) Arrays.copyOfRange(args, 1, args.length));
    }

    /** Game, mod API and mod classes; the loader itself and the libraries come from the parent. */
    private static boolean transformed(String name) {
        return (name.startsWith("net.") || name.startsWith("com.lorvevik.")) && !name.startsWith("com.lorvevik.stubs.loader.");
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        if (!transformed(name)) return super.loadClass(name, resolve);
        synchronized (getClassLoadingLock(name)) {
            Class<?> type = findLoadedClass(name);
            if (type == null) {
                byte[] bytes;
                try (InputStream in = getResourceAsStream(name.replace('.', '/') + ".class")) {
                    bytes = transformer.transformClassBytes(name, name, in == null ? null : in.readAllBytes());
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
                if (bytes == null) throw new ClassNotFoundException(name);
                type = defineClass(name, bytes, 0, bytes.length);
            }
            if (resolve) resolveClass(type);
            return type;
        }
    }
}
