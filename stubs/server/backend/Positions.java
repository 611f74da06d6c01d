package backend;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the app's backend, written from the client's calls: users' positions and the
 * requests for them; and plain stand-ins for two outside services that can't be had, the
 * geocoding service (it knows the addresses that clients sent with their positions) and the static
 * map image (a placeholder).
 */
class Positions {
	/** The address parts a position may come with, as the client sends them. */
	static final String[] PARTS = {"country", "province", "city", "county"};
	/** How far from a known address the geocoding stand-in still answers with it. */
	static final double NEAR_METRES = 2000;

	record Place(double lat, double lng, JSONObject address) {}

	static void register(Backend b) {
		State s = b.state;
		List<Place> places = new ArrayList<>();

		// The caller's position, with its address when the client found one. With uid, it answers
		// that user's request: the requester is told where the caller is, on the activity's map when
		// the request came from one (aid), else on the caller's profile.
		b.api("PUT", "users", c -> {
			double lat = Activities.coordinate(Activities.number(c.param("lat")), 90);
			double lng = Activities.coordinate(Activities.number(c.param("lng")), 180);
			if (lat == -255 || lng == -255)
				throw new Backend.Fail("a valid lat and lng are required");
			c.user.lat = lat;
			c.user.lng = lng;
			c.user.locatedAt = State.now();
			if (c.params.containsKey("country")) {
				JSONObject address = new JSONObject();
				for (String part : PARTS)
					address.put(part, c.param(part));
				c.user.location = address;
				places.add(new Place(lat, lng, address));
			}
			if (c.intParam("uid") != 0) {
				State.User requester = s.user(c.intParam("uid"));
				String uri = "dougua://users/" + c.user.id;
				String content = c.user.username + " shared where they are";
				if (c.intParam("aid") > 0) {
					State.Activity a = s.activity(c.intParam("aid"));
					uri = a.uri() + "/map?lat=" + lat + "&lng=" + lng;
					content += " (" + a.name() + ")";
				}
				s.notify(requester, "position", content, uri);
			}
			return null;
		});

		b.api("GET", "users/{id}/position", c -> {
			State.User target = s.user(c.id(1));
			if (target == c.user)
				throw new Backend.Fail("that is you");
			if (!c.user.circle.contains(target))
				throw new Backend.Fail("you can ask only the people in your circle");
			s.notify(target, "position", c.user.username + " asks where you are", "dougua://users/" + c.user.id + "/position");
			return "Request sent";
		});

		// Geocoding: latlng=LAT,LNG. The nearest address known within NEAR_METRES, in the service's
		// JSON shape, or no result.
		b.page("maps/api/geocode/json", c -> {
			// No API key is asked for or checked here, while the geocoding service this stands in
			// for refuses a request without a valid key with the status REQUEST_DENIED.
			String[] latlng = c.param("latlng").split(",");
			double lat = latlng.length == 2 ? Activities.number(latlng[0]) : -255;
			double lng = latlng.length == 2 ? Activities.number(latlng[1]) : -255;
			JSONObject reply = new JSONObject().put("results", new JSONArray());
			Place nearest = null;
			// Only points that clients sent with an address can be found, and at most the one
			// nearest result within NEAR_METRES comes back, whereas the real service resolves
			// nearly any valid point and may return several results.
			for (Place p : places)
				if (metres(lat, lng, p.lat, p.lng) <= (nearest == null ? NEAR_METRES : metres(lat, lng, nearest.lat, nearest.lng)))
					nearest = p;
			if (lat == -255 || lng == -255)
				reply.put("status", "INVALID_REQUEST");
			else if (nearest == null)
				reply.put("status", "ZERO_RESULTS");
			else
				reply.put("status", "OK").put("results", new JSONArray().put(result(nearest)));
			return new Backend.Raw("application/json; charset=utf-8", reply.toString().getBytes(StandardCharsets.UTF_8));
		});

		// Static map: a plain grey image of the asked size (up to 1024 px a side), with a dot in the
		// middle when a marker is asked for. It is sent as application/octet-stream: for image types
		// the host JVM's URL.getContent, which the client reads images with, gives an ImageProducer
		// where Android gives the stream.
		b.page("staticimage", c -> {
			int width = Math.max(1, Math.min(1024, c.intParam("width")));
			int height = Math.max(1, Math.min(1024, c.intParam("height")));
			BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = image.createGraphics();
			g.setColor(new Color(0xe8e8e8));
			g.fillRect(0, 0, width, height);
			if (!c.param("markers").isEmpty()) {
				g.setColor(new Color(0x00dd00));
				g.fillOval(width / 2 - 6, height / 2 - 6, 12, 12);
			}
			g.dispose();
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			ImageIO.write(image, "png", png);
			return new Backend.Raw("application/octet-stream", png.toByteArray());
		});
	}

	/** One geocoding result: the formatted address, the point and the address components. */
	static JSONObject result(Place p) throws Exception {
		JSONArray components = new JSONArray();
		String[] types = {"country", "administrative_area_level_1", "locality", "sublocality"};
		List<String> named = new ArrayList<>();
		for (int i = 0; i < PARTS.length; i++) {
			String name = p.address.optString(PARTS[i]);
			if (!name.isEmpty()) {
				named.add(name);
				components.put(new JSONObject().put("long_name", name).put("short_name", name)
						.put("types", new JSONArray().put(types[i]).put("political")));
			}
		}
		// Each result carries only these fields; the geocoding service's results also hold others,
		// such as place_id and types.
		return new JSONObject().put("formatted_address", String.join(" ", named)).put("address_components", components)
				.put("geometry", new JSONObject().put("location", new JSONObject().put("lat", p.lat).put("lng", p.lng)));
	}

	/** Great-circle distance in metres. */
	static double metres(double lat1, double lng1, double lat2, double lng2) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLng = Math.toRadians(lng2 - lng1);
		double h = Math.pow(Math.sin(dLat / 2), 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
		return 2 * 6371000 * Math.asin(Math.sqrt(h));
	}
}
