/*
 * Pins a fixed Fabric loader profile for one Minecraft version, plus built-in, shader, catalog and
 * internal mods, each as a relative path, a download URL and an expected size and SHA-256 digest.
 * profileBytes rebuilds the profile JSON in code and returns it only if its byte count and digest
 * match profileExpected. The lazy libraries list parses those verified bytes and turns each Maven
 * coordinate into a Pin. Catalog entries reuse pins from earlier lists by index, so declaration
 * order inside the object matters. Nothing here downloads or writes files; callers only read the
 * pins.
 */
package com.lorvevik.launch.game

import java.io.File
import java.security.MessageDigest
import org.json.JSONObject

object ManagedMods {
    const val MINECRAFT = "1.21.11"
    const val LOADER = "0.18.6"
    /**
     * Expands to fabric-loader-0.18.6-1.21.11, which the libraries check requires to equal the
     * profile JSON's id.
     */
    const val PROFILE_ID = "fabric-loader-$LOADER-$MINECRAFT"
    /**
     * One directory per profile id, so changing LOADER or MINECRAFT gives a separate directory.
     */
    const val PRIVATE_DIRECTORY = "managed-mods/$PROFILE_ID"

    /**
     * Pinned byte count and hex digest of the profileBytes output; any edit to that JSON text,
     * even whitespace, must be matched here or profileBytes throws.
     */
    val profileExpected = ExpectedFile(
        "f0091039dd22c850303d2e74c1e07753420650c9db58dc5b3491f4ced65c2449",
        2_910,
        "SHA-256",
    )
    /**
     * Order matters: catalogMods takes index 0 as its Fabric API pin.
     */
    val builtIns = listOf(
        Pin(
            "fabric-api-0.141.6+1.21.11.jar",
            "https://cdn.modrinth.com/data/P7dR8mSH/versions/6qAuTtLR/fabric-api-0.141.6%2B1.21.11.jar",
            ExpectedFile("bdff7fd7e220085cfad2ff9b1f40dde6534ae0b96cf378f97a374bc54cb9ed0f", 2_426_039, "SHA-256"),
        ),
        Pin(
            "cloth-config-21.11.153-fabric.jar",
            "https://cdn.modrinth.com/data/9s6osm5g/versions/xuX40TN5/cloth-config-21.11.153-fabric.jar",
            ExpectedFile("8a40c84e5ecde525acfb6c4e13b8002dacfca3ef9534d7faf6e8049656f423c8", 1_148_427, "SHA-256"),
        ),
        Pin(
            "modmenu-17.0.1.jar",
            "https://cdn.modrinth.com/data/mOgUt4GM/versions/cLkYaVuL/modmenu-17.0.1.jar",
            ExpectedFile("2eb2d6db9964fcf2e44e2be1e4d172b8c4e829e385c8f31636de94a1708c2076", 960_882, "SHA-256"),
        ),
        Pin(
            "placeholder-api-2.8.2+1.21.10.jar",
            "https://cdn.modrinth.com/data/eXts2L7r/versions/qxjzQ9xY/placeholder-api-2.8.2%2B1.21.10.jar",
            ExpectedFile("975c7e575c27bf6fa82baaf8cd7645051a298f74bf95cf58092b104dd21de5ed", 268_662, "SHA-256"),
        ),
    )
    /**
     * catalogMods reads index 1 as Sodium and index 0 as Iris, so reordering this list swaps their
     * pins.
     */
    val shaderMods = listOf(
        Pin(
            "iris-fabric-1.10.8+mc1.21.11.jar",
            "https://cdn.modrinth.com/data/YL57xq9U/versions/ka9PDlsN/iris-fabric-1.10.8%2Bmc1.21.11.jar",
            ExpectedFile("5b6b5124c74407ffe4945f8da61491731cbf697f0bba4b14257e0ff977dac087", 2_807_718, "SHA-256"),
        ),
        Pin(
            "sodium-fabric-0.8.14+mc1.21.11.jar",
            "https://cdn.modrinth.com/data/AANobbMI/versions/rkdTcxoT/sodium-fabric-0.8.14%2Bmc1.21.11.jar",
            ExpectedFile("fd2619eff5da6b9ba6304b8b72ac3fe132c30e0bd5d675e4581eda417a272f5d", 1_909_150, "SHA-256"),
        ),
    )
    /**
     * Object properties initialise top to bottom, so this list must stay below builtIns and
     * shaderMods or the index reads would fail.
     */
    val catalogMods = listOf(
        CatalogMod("fabric-api", "Fabric API", "0.141.6+1.21.11", builtIns[0]),
        CatalogMod("sodium", "Sodium", "0.8.14+mc1.21.11", shaderMods[1]),
        CatalogMod("iris", "Iris", "1.10.8+mc1.21.11", shaderMods[0]),
    )
    /**
     * Catalog ids for membership tests; duplicate ids in catalogMods collapse into one entry.
     */
    val catalogModIds = catalogMods.map { it.id }.toSet()
    val internalIds = setOf("quick-resource-pack", "no-resource-pack-warnings", "rpa", "jozz_internal_resources")
    val internalInputs = listOf(
        Pin(
            "quick-resource-pack-1.1.1-mc1.21.11.jar",
            "https://cdn.modrinth.com/data/quHMXOKf/versions/Bz3hHXys/quick-resource-pack-1.1.1-mc1.21.11.jar",
            ExpectedFile("f44f996903b4b906b13e74500a814eba82e09b31882d08a648bb90e8fe8d3368", 9_320_689, "SHA-256"),
        ),
        Pin(
            "no-resource-pack-warnings-1.4.0.jar",
            "https://cdn.modrinth.com/data/6xKUDQcB/versions/tvP3UXwY/no-resource-pack-warnings-1.4.0.jar",
            ExpectedFile("c1b850b68c1bef49184c58f953a4e07b5fcfdac72719a92c3829d261cc0214f0", 5_012, "SHA-256"),
        ),
        Pin(
            "rpa-1.0.0_1.21.6.jar",
            "https://cdn.modrinth.com/data/yxxe4YKV/versions/snu8F6DF/rpa-1.0.0_1.21.6.jar",
            ExpectedFile("4d1d19fb942a8168c8f36fb812906dc2c205f4bbeba17b24f524d34941066bdb", 32_642, "SHA-256"),
        ),
    )

    // Library pins derived from the verified profile JSON.
    val libraries: List<Pin> by lazy {
        // Parses only bytes that have already passed the size and digest check, so a mismatch
        // throws before any parsing.
        val profile = JSONObject(profileBytes().toString(Charsets.UTF_8))
        // Throws IllegalStateException if any header field differs; since lazy caches no value
        // when its initializer throws, the next access to libraries reruns the whole check.
        check(
            profile.getString("id") == PROFILE_ID &&
                profile.getString("inheritsFrom") == MINECRAFT &&
                profile.getString("mainClass") == "net.fabricmc.loader.impl.launch.knot.KnotClient"
        )
        val array = profile.getJSONArray("libraries")
        (0 until array.length()).map { index ->
            val item = array.getJSONObject(index)
            val name = item.getString("name")
            val repository = item.getString("url")
            // Every library must name this single repository, and the URL is later built by
            // appending the path to this string, so the trailing slash is required.
            check(repository == "https://maven.fabricmc.net/")
            // Destructuring takes the first three colon-separated parts; fewer than three throws
            // IndexOutOfBoundsException, and extra parts are ignored.
            val (group, artifact, version) = name.split(':')
            // For example, net.fabricmc:sponge-mixin:0.17.0+mixin.0.8.7 becomes
            // net/fabricmc/sponge-mixin/0.17.0+mixin.0.8.7/sponge-mixin-0.17.0+mixin.0.8.7.jar.
            val path = "${group.replace('.', '/')}/$artifact/$version/$artifact-$version.jar"
            // The intermediary and fabric-loader entries carry no sha256 or size in the JSON, so
            // their expectations are pinned here. Every other entry reads both from the JSON, and
            // getString or getLong throws if either is missing.
            val expected = when (name) {
                "net.fabricmc:intermediary:$MINECRAFT" -> ExpectedFile(
                    "886da9b21bf26b24a18960ec868612630821f161d7e8b23cd64bbaa51298cabc",
                    797_685,
                    "SHA-256",
                )
                "net.fabricmc:fabric-loader:$LOADER" -> ExpectedFile(
                    "2bc15285dde1d5b9ea3c8444d7063c60184c7e21883785e180f7a26e93772e41",
                    1_959_227,
                    "SHA-256",
                )
                else -> ExpectedFile(
                    item.getString("sha256"),
                    item.getLong("size"),
                    "SHA-256",
                )
            }
            // The local path gets a libraries/ prefix, while the download URL is the repository
            // string followed by the same path.
            Pin("libraries/$path", "$repository$path", expected)
        }
    }

    /**
     * Holds the prepared built-in jar files; profileId is always PROFILE_ID.
     */
    class PreparedProfile(val builtInJars: List<File>) {
        val profileId = PROFILE_ID
    }

    /**
     * Catalog entry pairing an id, display name and version string with the Pin that supplies its
     * file.
     */
    data class CatalogMod(val id: String, val name: String, val version: String, val pin: Pin)

    /**
     * One downloadable file: its path relative to a caller-chosen root, its source URL, and the
     * size and digest it must match.
     */
    data class Pin(val path: String, val url: String, val expected: ExpectedFile)

    // Profile JSON, checked against the pinned size and hash before use.
    @OptIn(ExperimentalStdlibApi::class)
    fun profileBytes(): ByteArray {
        /**
         * trimIndent strips the common indent and removing newlines joins the lines into one
         * string, so the hashed bytes are exactly that joined text. PROFILE_ID, MINECRAFT and
         * LOADER are substituted before hashing, so changing any of them also changes the size or
         * digest.
         */
        val text = """
        {"id":"$PROFILE_ID","inheritsFrom":"$MINECRAFT","releaseTime":"2026-12-03T08:48:30+0000","time":"2026-12-03T08:48:30+0000","type":"release","mainClass":"net.fabricmc.loader.impl.launch.knot.KnotClient",
        "arguments":{"game":[],"jvm":["-XX:+UnlockDiagnosticVMOptions","-XX:-UseBASE64Intrinsics","-DFabricMcEmu= net.minecraft.client.main.Main "]},
        "libraries":[
        {"name":"org.ow2.asm:asm:9.9","url":"https://maven.fabricmc.net/","md5":"6d1dd0482c03a6dc1807d9d004456021","sha1":"c29635c8a7afa03d74b33c1884df8abb2b3f3dcc","sha256":"03d99a74ad1ee5c71334ef67437f4ef4fe3488caa7c96d8645abc73c8e2017d4","sha512":"197a4fb3ecb34d05ac555c6a510e69affcb1e476f24c5e935ad513ecdabf74b45aa1b0e0b25dbe91224fc6db7959b2677ea5876ee49e7487265e2a29c560c21c","size":126122},
        {"name":"org.ow2.asm:asm-analysis:9.9","url":"https://maven.fabricmc.net/","md5":"f07383cfbd50f097558341a03b8871e1","sha1":"0bf4fa6e66638851c1cd22c2caea0c3ee5d5f437","sha256":"6a15d28e8bd29ba4fd5bca4baf9b50e8fba2d7b51fbf78cfa0c875a7214c678b","sha512":"293fdf9ffd6858559d9bf4a2b68dfcfc58cb581d27e0fbcd2c2d0c540520498e9d587094534dd58d782ff5051b90f160971cfc388ea132e06eafa089bcc0bed7","size":35149},
        {"name":"org.ow2.asm:asm-commons:9.9","url":"https://maven.fabricmc.net/","md5":"8103b3de8f48fb4c7f97efdaa46ce809","sha1":"db9165a3bf908ded6b08612d583a15d1d0c7bda0","sha256":"db2f6f26150bbe7c126606b4a1151836bcc22a1e05a423b3585698bece995ff8","sha512":"4949cde2b51e5d171d0ff02ebd1f9f7f111bf538c8bfd62f139364181ee4bebd6598949d895f1c78daaba6dd1da4e564fab10e602cfe297915cd0287f8c2f1d5","size":74348},
        {"name":"org.ow2.asm:asm-tree:9.9","url":"https://maven.fabricmc.net/","md5":"912eeaba1a63d574ffc66c651c7c6725","sha1":"f8de6eead6d24dd0f45bd065bbe112b2cda6ea21","sha256":"42178f3775c9c63f9e5e1446747d29b4eca4d91bd6e75e5c43cfa372a47d38c6","sha512":"8b555d9166a17dcd0d1b297bd61fb3da59279b00a97fd7d0a3b139cb68ca8012ac14fb9bab0a6fa7ebe5612337f8e39b240d97b05a2c25ebc9ece15b7a1bc131","size":51947},
        {"name":"org.ow2.asm:asm-util:9.9","url":"https://maven.fabricmc.net/","md5":"ef5e90e736cd09bc407c1d46a3faba0f","sha1":"42fdfc0508b43807c8078d6e82ecff2ce2112ae8","sha256":"3842e13cfe324ee9ab7cdc4914be9943541ead397c17e26daf0b8a755bede717","sha512":"cd4f82589e0acc801618e4f55de2e7b85718d30cf5a7d2e5ead383dcdc2689a934abea37b81f5a7c508d9f7fc9ceb2e8ae5c8e4e958537ebb80b621814b099fb","size":94565},
        {"name":"net.fabricmc:sponge-mixin:0.17.0+mixin.0.8.7","url":"https://maven.fabricmc.net/","md5":"d27dcb910788a0bd4bea72942a714093","sha1":"cf31463202f72d03b0ef1e1e38e8ee71b7faaab6","sha256":"e7889fcd185e4199052dcbcf0fe2128581cbf8630aea7feb37429667b1ba49a9","sha512":"133dd898dabad73381f50bf36ff6c5a10f6d1b36864f407a90266eba639ef52bb7fc8fc011dd3c8560179213ceada291655dae059bfd5d3a9860bd968e7ed97c","size":1505269},
        {"name":"net.fabricmc:intermediary:$MINECRAFT","url":"https://maven.fabricmc.net/"},
        {"name":"net.fabricmc:fabric-loader:$LOADER","url":"https://maven.fabricmc.net/"}
        ]}
    """.trimIndent().replace("\n", "").toByteArray(Charsets.UTF_8)
        /**
         * Size is compared first and short-circuits before hashing; toHexString yields lowercase
         * hex, so the pinned hash must be lowercase to match.
         */
        if (text.size.toLong() != profileExpected.size ||
            MessageDigest.getInstance(profileExpected.algorithm).digest(text).toHexString() != profileExpected.hash
        ) {
            throw IllegalStateException("Check failed.")
        }
        /**
         * A fresh array is built on each call; libraries calls this once per initialisation
         * attempt.
         */
        return text
    }
}
