/*
 * Stands in for Modrinth (api.modrinth.com/v2: search, project, a project's versions, one version;
 * cdn.modrinth.com: files and icons) and for the product's CurseForge proxy
 * (https://api.launcher.example/v1/catalog/curseforge: search, a project's versions, files and
 * icons), over one small local index. Each version's file is a real archive made at start: a mod
 * jar with its fabric.mod.json and icon, or a shader pack with a shaders folder and pack.png; sizes
 * and hashes are computed from those bytes. Search keeps the projects holding every query word in
 * their slug, title or description that pass the filters, and pages through them; version lists
 * are filtered by game version and loader, newest first. A project the proxy may not distribute
 * lists no versions and serves no file.
 */
package com.lorvevik.stubs.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.lorvevik.stubs.server.StubServer.Call;
import com.lorvevik.stubs.server.StubServer.Fail;
import com.lorvevik.stubs.server.StubServer.Reply;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.imageio.ImageIO;

import static com.lorvevik.stubs.server.StubServer.obj;

/**
 * Returns far fewer fields than Modrinth does for a project, a search hit or a version. Every
 * project here lists only game version 1.21.11 and its one loader, fabric or iris, where Modrinth
 * lists each game version and category a project supports.
 */
final class Catalogs {
    private static final String API = "https://api.modrinth.com/v2";
    private static final String CDN = "https://cdn.modrinth.com/data/";
    private static final String PROXY = "https://api.launcher.example/v1/catalog/curseforge";
    private static final String GAME = "1.21.11";

    private record Version(String modrinthId, String curseForgeId, String number, String channel, String date, String fileName, byte[] file, List<String> requires) {
    }

    /** modrinthId or curseForgeId is null where the project is not in that catalog; requires names slugs. */
    private record Project(String slug, String modrinthId, String curseForgeId, boolean shader, String title, String description,
                           String author, int downloads, boolean distributable, byte[] icon, List<Version> versions) {
        String loader() {
            return shader ? "iris" : "fabric";
        }
    }

    private final List<Project> projects = new ArrayList<>();

    Catalogs(StubServer server) {
        try {
            index();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        server.route("GET", API + "/search", this::modrinthSearch);
        server.route("GET", API + "/project/{id}", call -> {
            Project p = modrinth(call.params.get(0));
            return obj("id", p.modrinthId, "slug", p.slug, "project_type", p.shader ? "shader" : "mod", "title", p.title,
                "description", p.description, "icon_url", CDN + p.modrinthId + "/icon.png", "game_versions", List.of(GAME), "loaders", List.of(p.loader()));
        });
        server.route("GET", API + "/project/{id}/version", this::modrinthVersions);
        server.route("GET", API + "/version/{id}", this::modrinthVersion);
        server.route("GET", CDN + "{project}/versions/{version}/{file}", call -> file(modrinth(call.params.get(0)), call.params.get(1), call.params.get(2), true));
        server.route("GET", CDN + "{project}/icon.png", call -> Reply.png(modrinth(call.params.get(0)).icon));
        server.route("GET", PROXY + "/search", this::curseForgeSearch);
        server.route("GET", PROXY + "/projects/{id}/versions", this::curseForgeVersions);
        server.route("GET", PROXY + "/projects/{id}/icon.png", call -> Reply.png(curseForge(call.params.get(0)).icon));
        server.route("GET", PROXY + "/files/{version}/{file}", this::curseForgeFile);
    }

    private void index() throws Exception {
        add("fabric-api", "P7dR8mSH", "306612", false, "Fabric API", "Lightweight and modular API providing common hooks for mods.", "modmuss50", 900, true,
            new String[] {"vJfP2k8Q", "7000001", "0.141.6+1.21.11", "release", "2026-11-20T10:00:00Z"});
        add("kitaplik", "kT4pL1b9", "900102", false, "Kitaplık", "A small library of shared helpers for other mods.", "jozz", 40, true,
            new String[] {"q8Lb3mXz", "7000002", "1.0.0", "release", "2026-10-02T09:00:00Z"});
        add("mini-harita", "mH4r1t4x", "900101", false, "Mini Harita", "A small minimap for your survival worlds.", "jozz", 120, true,
            new String[] {"Rt5vW2nA", "7000003", "2.1.0", "release", "2026-10-05T12:00:00Z", "kitaplik", "fabric-api"},
            new String[] {"Ye7uK9pC", "7000004", "2.2.0-beta", "beta", "2026-11-01T12:00:00Z", "kitaplik", "fabric-api"});
        add("yumusak-gokyuzu", "gK3y7uSh", "900103", true, "Yumuşak Gökyüzü", "Soft skies and warm light for Iris.", "jozz", 80, true,
            new String[] {"Sh4d3r01", "7000005", "1.4", "release", "2026-09-15T08:00:00Z"});
        add("kapali-paket", null, "900104", false, "Kapalı Paket", "A mod whose author allows no downloads outside CurseForge.", "jozz", 10, false,
            new String[] {null, "7000006", "3.0.0", "release", "2026-08-01T08:00:00Z"});
        // Plain mods on CurseForge only, enough for a second search page.
        for (int i = 1; i <= 20; i++) add("blok-" + i, null, String.valueOf(900200 + i), false, "Blok " + i, "Building blocks, set " + i + ".", "jozz", 1, true,
            new String[] {null, String.valueOf(7000100 + i), "1.0." + i, "release", "2026-07-01T08:00:00Z"});
    }

    /** Each version is {modrinthId, curseForgeId, number, channel, date, required slugs...}. */
    private void add(String slug, String modrinthId, String curseForgeId, boolean shader, String title, String description, String author,
                     int downloads, boolean distributable, String[]... versions) throws Exception {
        BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < 256; i++) image.setRGB(i % 16, i / 16, slug.hashCode() ^ (i * 0x010203));
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        List<Version> list = new ArrayList<>();
        for (String[] v : versions) {
            String name = slug + "-" + v[2] + (shader ? ".zip" : ".jar");
            byte[] file = shader
                ? archive("shaders/shaders.properties", ("# " + title + " " + v[2] + "\n").getBytes(StandardCharsets.UTF_8),
                    "shaders/final.fsh", "#version 150\nvoid main() {}\n".getBytes(StandardCharsets.UTF_8), "pack.png", png.toByteArray())
                : archive("fabric.mod.json", StubServer.GSON.toJson(obj("schemaVersion", 1, "id", slug, "version", v[2], "name", title,
                    "description", description, "icon", "assets/" + slug + "/icon.png", "environment", "*")).getBytes(StandardCharsets.UTF_8),
                    "assets/" + slug + "/icon.png", png.toByteArray());
            list.add(new Version(v[0], v[1], v[2], v[3], v[4], name, file, Arrays.asList(v).subList(5, v.length)));
        }
        list.sort(Comparator.comparing(Version::date).reversed());
        projects.add(new Project(slug, modrinthId, curseForgeId, shader, title, description, author, downloads, distributable, png.toByteArray(), list));
    }

    /** A zip of name, bytes pairs with fixed entry times. */
    private static byte[] archive(Object... entries) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (int i = 0; i < entries.length; i += 2) {
                ZipEntry entry = new ZipEntry((String) entries[i]);
                entry.setTime(1_767_225_600_000L);
                zip.putNextEntry(entry);
                zip.write((byte[]) entries[i + 1]);
            }
        }
        return out.toByteArray();
    }

    private static String hash(String algorithm, byte[] bytes) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance(algorithm).digest(bytes));
    }

    private Project bySlug(String slug) {
        return projects.stream().filter(p -> p.slug.equals(slug)).findFirst().orElseThrow();
    }

    private Project modrinth(String idOrSlug) {
        return projects.stream().filter(p -> p.modrinthId != null && (p.modrinthId.equals(idOrSlug) || p.slug.equals(idOrSlug))).findFirst()
            .orElseThrow(() -> new Fail(404, "Not found.", null));
    }

    private Project curseForge(String id) {
        return projects.stream().filter(p -> id.equals(p.curseForgeId)).findFirst().orElseThrow(() -> new Fail(404, "Proje bulunamadı.", null));
    }

    private static boolean matches(Project p, String query) {
        String text = (p.slug + " " + p.title + " " + p.description).toLowerCase(Locale.ROOT);
        // Every whitespace-separated word must appear literally in the slug, title or description.
        // Modrinth's search ranks looser matches by relevance instead, so a query with a misspelt
        // or partial word that finds a project there can find nothing here.
        for (String word : query.toLowerCase(Locale.ROOT).trim().split("\\s+")) if (!text.contains(word)) return false;
        return true;
    }

    private static int number(Call call, String key, int fallback, int max) {
        try {
            return Math.min(Math.max(Integer.parseInt(call.query.getOrDefault(key, String.valueOf(fallback))), 0), max);
        } catch (NumberFormatException e) {
            throw new Fail(400, "Invalid " + key + ".", null);
        }
    }

    /** The strings of a JSON array in the query, or null when the parameter is absent. */
    private static List<String> array(Call call, String key) {
        String raw = call.query.get(key);
        if (raw == null) return null;
        try {
            List<String> values = new ArrayList<>();
            for (JsonElement element : JsonParser.parseString(raw).getAsJsonArray()) values.add(element.getAsString());
            return values;
        } catch (RuntimeException e) {
            throw new Fail(400, "Invalid " + key + ".", null);
        }
    }

    /** Facets are an AND of ORs of "type:value"; project_type, versions and categories (loaders) are known. */
    private Object modrinthSearch(Call call) {
        String raw = call.query.getOrDefault("facets", "[]");
        List<List<String>> facets = new ArrayList<>();
        try {
            for (JsonElement any : JsonParser.parseString(raw).getAsJsonArray()) facets.add(StubServer.GSON.fromJson(any, List.class));
        } catch (RuntimeException e) {
            throw new Fail(400, "Invalid facets.", null);
        }
        String query = call.query.getOrDefault("query", "");
        int limit = number(call, "limit", 10, 100), offset = number(call, "offset", 0, 10_000);
        Comparator<Project> order = Comparator.comparingInt(p -> -p.downloads);
        // Only index=downloads is honoured. Modrinth's newest, updated and follows orders, like
        // relevance, fall back here to projects whose title holds the whole query first, then most
        // downloads.
        if (!"downloads".equals(call.query.get("index"))) order = Comparator.<Project, Boolean>comparing(p -> !p.title.toLowerCase(Locale.ROOT).contains(query.toLowerCase(Locale.ROOT))).thenComparing(order);
        List<Project> found = projects.stream().filter(p -> p.modrinthId != null && matches(p, query) && facets.stream().allMatch(any -> any.stream().anyMatch(facet -> switch (facet) {
            case "project_type:mod" -> !p.shader;
            case "project_type:shader" -> p.shader;
            // Any other facet matches nothing, unlike Modrinth, which filters on it. That covers
            // other project types, game versions and loaders, and keys such as client_side or
            // license. A facet group made only of such facets therefore empties the result.
            default -> facet.equals("versions:" + GAME) || facet.equals("categories:" + p.loader());
        }))).sorted(order).toList();
        List<Object> hits = found.stream().skip(offset).limit(limit).map(p -> (Object) obj("project_id", p.modrinthId, "project_type", p.shader ? "shader" : "mod",
            "slug", p.slug, "title", p.title, "description", p.description, "author", p.author, "downloads", p.downloads,
            "icon_url", CDN + p.modrinthId + "/icon.png", "versions", List.of(GAME), "categories", List.of(p.loader()))).toList();
        return obj("hits", hits, "offset", offset, "limit", limit, "total_hits", found.size());
    }

    private Map<String, Object> modrinthJson(Project p, Version v) throws Exception {
        List<Object> dependencies = new ArrayList<>();
        for (String slug : v.requires) dependencies.add(obj("project_id", bySlug(slug).modrinthId, "version_id", null, "file_name", null, "dependency_type", "required"));
        String url = CDN + p.modrinthId + "/versions/" + v.modrinthId + "/" + URLEncoder.encode(v.fileName, StandardCharsets.UTF_8);
        return obj("id", v.modrinthId, "project_id", p.modrinthId, "name", p.title + " " + v.number, "version_number", v.number, "version_type", v.channel,
            "status", "listed", "date_published", v.date, "game_versions", List.of(GAME), "loaders", List.of(p.loader()), "dependencies", dependencies,
            "files", List.of(obj("url", url, "filename", v.fileName, "primary", true, "size", v.file.length, "file_type", null,
                "hashes", obj("sha1", hash("SHA-1", v.file), "sha512", hash("SHA-512", v.file)))));
    }

    private Object modrinthVersions(Call call) throws Exception {
        Project p = modrinth(call.params.get(0));
        List<String> games = array(call, "game_versions"), loaders = array(call, "loaders");
        List<Object> list = new ArrayList<>();
        for (Version v : p.versions) if ((games == null || games.contains(GAME)) && (loaders == null || loaders.contains(p.loader()))) list.add(modrinthJson(p, v));
        return list;
    }

    private Object modrinthVersion(Call call) throws Exception {
        for (Project p : projects) for (Version v : p.versions) if (p.modrinthId != null && v.modrinthId.equals(call.params.get(0))) return modrinthJson(p, v);
        throw new Fail(404, "Not found.", null);
    }

    private Reply file(Project p, String versionId, String rawName, boolean modrinth) {
        String name = URLDecoder.decode(rawName, StandardCharsets.UTF_8);
        for (Version v : p.versions) if (versionId.equals(modrinth ? v.modrinthId : v.curseForgeId) && v.fileName.equals(name))
            return new Reply(200, p.shader ? "application/zip" : "application/java-archive", v.file);
        throw new Fail(404, "Not found.", null);
    }

    private Object curseForgeSearch(Call call) {
        String kind = call.query.get("kind"), query = call.query.getOrDefault("q", "");
        int offset = number(call, "offset", 0, 10_000);
        List<Object> found = projects.stream().filter(p -> p.curseForgeId != null && (p.shader ? "shaders" : "mods").equals(kind)
                && GAME.equals(call.query.get("gameVersion")) && matches(p, query))
            .sorted(Comparator.comparingInt(p -> -p.downloads))
            .map(p -> (Object) obj("id", p.curseForgeId, "title", p.title, "description", p.description, "author", p.author,
                "canDownload", p.distributable, "iconUrl", PROXY + "/projects/" + p.curseForgeId + "/icon.png")).toList();
        return obj("projects", found.stream().skip(offset).limit(20).toList(), "nextOffset", offset + 20 < found.size() ? offset + 20 : null);
    }

    private Object curseForgeVersions(Call call) throws Exception {
        Project p = curseForge(call.params.get(0));
        if (!p.distributable) return obj("canDownload", false, "versions", List.of());
        List<Object> list = new ArrayList<>();
        for (Version v : p.versions) {
            if (!GAME.equals(call.query.get("gameVersion")) || !p.loader().equals(call.query.get("loader"))) continue;
            list.add(obj("id", v.curseForgeId, "label", v.number, "channel", v.channel, "loaders", List.of(p.loader()), "gameVersion", GAME,
                "file", obj("name", v.fileName, "url", PROXY + "/files/" + v.curseForgeId + "/" + URLEncoder.encode(v.fileName, StandardCharsets.UTF_8),
                    "size", v.file.length, "sha1", hash("SHA-1", v.file)),
                "requiredDependencies", v.requires.stream().map(slug -> bySlug(slug).curseForgeId).toList()));
        }
        return obj("canDownload", true, "versions", list);
    }

    private Object curseForgeFile(Call call) {
        for (Project p : projects) for (Version v : p.versions) if (call.params.get(0).equals(v.curseForgeId)) {
            if (!p.distributable) throw new Fail(403, "Bu dosya dağıtılamaz.", null);
            return file(p, v.curseForgeId, call.params.get(1), false);
        }
        throw new Fail(404, "Dosya bulunamadı.", null);
    }
}
