/*
 * Runs every launch check on one Request and collects each failing check as a message, instead of
 * stopping at the first one. Memory is always evaluated through MemoryPolicy, even after other
 * failures, so the caller always gets a Budget back. JVM heap arguments are built only when
 * nothing failed. The caller passes a Request to check() and reads ready(), failures,
 * heapArguments and memory from the immutable Result.
 */
package com.lorvevik.launch.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Aggregates the checks required before a launch may proceed. */
public final class LaunchPreflight {
    /**
     * Compared only for equality with the runtime ABI; ARM64 and X86_64 also count as 64-bit when
     * the memory budget is chosen.
     */
    public enum Abi { ARM64, ARM32, X86_64, X86 }

    /**
     * Plain value holder with no validation of its own; check() decides how each missing or zero
     * field is treated.
     */
    public static final class Request {
        public final String minecraftVersion;
        public final int requiredJavaMajor;
        public final int installedJavaMajor;
        public final Abi deviceAbi;
        public final Abi runtimeAbi;
        public final long totalMemoryMiB;
        public final long availableMemoryMiB;
        public final int requestedHeapMiB;
        public final boolean runtimeFilesVerified;
        public final boolean rendererCompatible;
        public final boolean requiredModsCompatible;
        public final boolean gameSessionReady;

        public Request(String minecraftVersion, int requiredJavaMajor,
                int installedJavaMajor, Abi deviceAbi, Abi runtimeAbi,
                long totalMemoryMiB, long availableMemoryMiB,
                int requestedHeapMiB, boolean runtimeFilesVerified,
                boolean rendererCompatible, boolean requiredModsCompatible,
                boolean gameSessionReady) {
            this.minecraftVersion = minecraftVersion;
            this.requiredJavaMajor = requiredJavaMajor;
            this.installedJavaMajor = installedJavaMajor;
            this.deviceAbi = deviceAbi;
            this.runtimeAbi = runtimeAbi;
            this.totalMemoryMiB = totalMemoryMiB;
            this.availableMemoryMiB = availableMemoryMiB;
            this.requestedHeapMiB = requestedHeapMiB;
            this.runtimeFilesVerified = runtimeFilesVerified;
            this.rendererCompatible = rendererCompatible;
            this.requiredModsCompatible = requiredModsCompatible;
            this.gameSessionReady = gameSessionReady;
        }
    }

    /**
     * Outcome of one check() call; the memory budget is filled in even when failures are present.
     */
    public static final class Result {
        public final List<String> failures;
        public final List<String> heapArguments;
        public final MemoryPolicy.Budget memory;

        private Result(List<String> failures, List<String> heapArguments,
		        MemoryPolicy.Budget memory) {
            // Both lists are copied and wrapped, so later changes to check()'s working lists or
            // attempts to modify these fields cannot change a returned Result.
            this.failures = Collections.unmodifiableList(
			        new ArrayList<String>(failures));
            this.heapArguments = Collections.unmodifiableList(
			        new ArrayList<String>(heapArguments));
            this.memory = memory;
        }

        /**
         * The only readiness rule is an empty failure list; the memory budget is already reflected
         * there because a failed budget adds its own message.
         */
        public boolean ready() { return failures.isEmpty(); }
    }

    /**
     * Not every problem becomes a failure: invalid memory figures or a requested heap under 512
     * MiB make MemoryPolicy.evaluate throw IllegalArgumentException, which propagates out of this
     * method.
     */
    public Result check(Request request) {
        if (request == null) throw new IllegalArgumentException("\u0130stek eksik");

        List<String> failures = new ArrayList<String>();
        if (request.minecraftVersion == null || request.minecraftVersion.trim().isEmpty()) {
            failures.add("Minecraft s\u00fcr\u00fcm\u00fc se\u00e7ilmedi.");
        }
        // A non-positive requirement means the version's Java need is unknown, and this is
        // reported separately from a mismatch; for example, required 17 with installed 21 is a
        // mismatch.
        if (request.requiredJavaMajor <= 0) {
            failures.add("S\u00fcr\u00fcm\u00fcn Java gereksinimi do\u011frulanmad\u0131.");
        } else if (request.requiredJavaMajor != request.installedJavaMajor) {
            failures.add("Profil Java " + request.requiredJavaMajor +
                    " gerektiriyor; se\u00e7ilen \u00e7al\u0131\u015fma zaman\u0131 bu s\u00fcr\u00fcmle e\u015fle\u015fmiyor.");
        }
        // A missing ABI on either side is treated the same as a mismatch.
        if (request.deviceAbi == null || request.runtimeAbi == null
                || request.deviceAbi != request.runtimeAbi) {
            failures.add("\u00c7al\u0131\u015fma zaman\u0131n\u0131n i\u015flemci mimarisi cihazla e\u015fle\u015fmiyor.");
        }
        if (!request.runtimeFilesVerified) {
            failures.add("\u00c7al\u0131\u015fma zaman\u0131 dosyalar\u0131 do\u011frulanmad\u0131.");
        }
        if (!request.rendererCompatible) {
            failures.add("Bu profil i\u00e7in grafik k\u00f6pr\u00fcs\u00fc do\u011frulanmad\u0131.");
        }
        if (!request.requiredModsCompatible) {
            failures.add("Zorunlu modlar\u0131n s\u00fcr\u00fcm uyumlulu\u011fu eksik.");
        }
        if (!request.gameSessionReady) {
            failures.add("Minecraft oyun oturumu haz\u0131r de\u011fil.");
        }

        // A null device ABI counts as 32-bit here, which gives the smaller heap cap.
        boolean is64Bit = request.deviceAbi == Abi.ARM64
                || request.deviceAbi == Abi.X86_64;
        MemoryPolicy.Budget memory = MemoryPolicy.evaluate(request.totalMemoryMiB,
                request.availableMemoryMiB, request.requestedHeapMiB, is64Bit);
        // The budget's explanation becomes the failure text, so a refused budget always shows up
        // in failures.
        if (!memory.canLaunch) failures.add(memory.explanation);

        List<String> heapArguments = new ArrayList<String>();
        // Heap flags are produced only for a launchable request, so a non-ready Result carries an
        // empty argument list.
        if (failures.isEmpty()) {
            // A successful budget's heap is at least 512, so -Xms is effectively 512; with a 2048
            // MiB budget the arguments are -Xms512M and -Xmx2048M.
            heapArguments.add("-Xms" + Math.min(MemoryPolicy.MIN_HEAP_MIB,
                    memory.heapMiB) + "M");
            heapArguments.add("-Xmx" + memory.heapMiB + "M");
        }
        return new Result(failures, heapArguments, memory);
    }
}
