/*
 * Stands in for the community events service, https://events.example: the calendar feed of live
 * and upcoming events. The events recur weekly on a fixed program in Istanbul time; the feed lists
 * the occurrences that have not ended, earliest first, at most ?limit= (1–50, default 20) of them,
 * split into those running now and those still to come.
 */
package com.lorvevik.stubs.server;

import com.lorvevik.stubs.server.StubServer.Fail;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import static com.lorvevik.stubs.server.StubServer.obj;

final class Events {
    private static final String ORIGIN = "https://events.example";
    private static final ZoneId ZONE = ZoneId.of("Europe/Istanbul");

    private record Weekly(int id, String slug, String title, String typeLabel, String server, DayOfWeek day, int hour, int minutes) {
    }

    private static final List<Weekly> PROGRAM = List.of(
        new Weekly(1, "carsamba-macera-gecesi", "Çarşamba Macera Gecesi", "Macera", "Harborland", DayOfWeek.WEDNESDAY, 20, 120),
        new Weekly(2, "cuma-pvp-turnuvasi", "Cuma PvP Turnuvası", "Turnuva", "Harborland", DayOfWeek.FRIDAY, 21, 90),
        new Weekly(3, "hafta-sonu-insa-yarismasi", "Hafta Sonu İnşa Yarışması", "Yarışma", "Harborland", DayOfWeek.SATURDAY, 12, 1800),
        new Weekly(4, "pazar-toplulugu", "Pazar Topluluk Buluşması", "Buluşma", null, DayOfWeek.SUNDAY, 19, 60));

    Events(StubServer server) {
        server.route("GET", ORIGIN + "/api/v1/etkinlikler", call -> {
            int limit;
            try {
                limit = Integer.parseInt(call.query.getOrDefault("limit", "20"));
            } catch (NumberFormatException e) {
                limit = 0;
            }
            if (limit < 1 || limit > 50) throw new Fail(400, "limit 1 ile 50 arasında olmalı.", null);
            return feed(ZonedDateTime.now(ZONE), limit);
        });
    }

    private static Object feed(ZonedDateTime now, int limit) {
        List<Map<String, Object>> occurrences = new ArrayList<>();
        LocalDate monday = now.toLocalDate().with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY));
        for (int week = -1; week <= 2; week++) for (Weekly event : PROGRAM) {
            LocalDate day = monday.plusWeeks(week).with(TemporalAdjusters.nextOrSame(event.day));
            ZonedDateTime start = day.atTime(event.hour, 0).atZone(ZONE), end = start.plusMinutes(event.minutes);
            if (!end.isAfter(now)) continue;
            String slug = event.slug + "-" + day;
            Map<String, Object> entry = obj("id", day.toEpochDay() * 10 + event.id, "slug", slug,
                "state", start.isAfter(now) ? "upcoming" : "live", "startsAt", start.toInstant().toEpochMilli(),
                "endsAt", end.toInstant().toEpochMilli(), "url", "/etkinlik/" + slug, "title", event.title, "typeLabel", event.typeLabel);
            if (event.server != null) entry.put("server", event.server);
            occurrences.add(entry);
        }
        occurrences.sort(Comparator.comparing(entry -> (Long) entry.get("startsAt")));
        List<Object> live = new ArrayList<>(), upcoming = new ArrayList<>();
        for (Map<String, Object> entry : occurrences.subList(0, Math.min(limit, occurrences.size())))
            (entry.get("state").equals("live") ? live : upcoming).add(entry);
        return obj("ok", true, "live", live, "upcoming", upcoming);
    }
}
