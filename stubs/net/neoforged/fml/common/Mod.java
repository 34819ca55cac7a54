package net.neoforged.fml.common;

import java.lang.annotation.*;

/** Stand-in for NeoForge's annotation on the class that the loader constructs for a mod id. */
@Retention(RetentionPolicy.RUNTIME)
public @interface Mod {
	String value();
}
