package backend;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the app's backend, written from the client's calls: the live posts of an activity
 * (text, voice and picture, their files kept and served back), their likes and their comments.
 */
class Lives {
	/** The longest side of a picture's thumbnail, in pixels. */
	static final int THUMBNAIL = 240;

	static class Live {
		int id;
		State.Activity activity;
		State.User user;
		String type;
		/** The text, or the URL of the voice or of the picture's thumbnail. */
		String content;
		String description = "";
		int extra;
		String original = "";
		int filesize;
		long createdAt;
		final List<State.User> likes = new ArrayList<>();
		final List<Comment> comments = new ArrayList<>();
	}

	record Comment(int id, State.User user, String content, long createdAt) {}

	final List<Live> lives = new ArrayList<>();

	static void register(Backend b) {
		State s = b.state;
		Lives area = new Lives();

		// The activity's posts newest first, whether the caller may post, and the featured picture:
		// the most liked one, the newest of those on a tie.
		b.api("GET", "lives", c -> {
			State.Activity a = s.activity(c.intParam("aid"));
			JSONArray list = new JSONArray();
			Live selected = null;
			for (int i = area.lives.size() - 1; i >= 0; i--) {
				Live l = area.lives.get(i);
				if (l.activity != a)
					continue;
				list.put(json(s, l, c.user));
				if (l.type.equals("picture") && (selected == null || l.likes.size() > selected.likes.size()))
					selected = l;
			}
			JSONObject o = new JSONObject().put("created_at", State.date(a.createdAt))
					.put("joined", s.joined(a, c.user)).put("list", list);
			if (selected != null)
				o.put("selected", json(s, selected, c.user));
			return o;
		});

		b.api("POST", "lives", c -> {
			State.Activity a = s.activity(c.intParam("aid"));
			if (!s.joined(a, c.user))
				throw new Backend.Fail("only participants can post");
			Live l = new Live();
			if (c.files.containsKey("picture")) {
				Backend.Upload picture = c.files.get("picture");
				l.type = "picture";
				l.original = b.keep(picture);
				l.filesize = picture.data().length;
				l.content = b.keep(new Backend.Upload("t_" + picture.filename(), thumbnail(picture.data())));
			} else if (c.files.containsKey("audio")) {
				l.type = "voice";
				l.content = b.keep(c.files.get("audio"));
				l.extra = c.intParam("audio_duration");
			} else {
				l.type = "text";
				l.content = c.param("text").trim();
				if (l.content.isEmpty() || l.content.length() > 255)
					throw new Backend.Fail("the text must have 1 to 255 characters");
			}
			if (!l.type.equals("text")) {
				l.description = c.param("description");
				if (l.description.length() > 255)
					throw new Backend.Fail("the description is too long");
			}
			l.id = s.nextId();
			l.activity = a;
			l.user = c.user;
			l.createdAt = State.now();
			area.lives.add(l);
			return new JSONObject().put("id", l.id);
		});

		b.api("POST", "likes", c -> {
			Live l = area.live(c.intParam("lid"));
			if (!l.likes.contains(c.user))
				l.likes.add(c.user);
			return new JSONObject().put("lid", l.id).put("like", true).put("count", l.likes.size());
		});

		// The path id is 0: the post is the lid of the query.
		b.api("DELETE", "likes/{id}", c -> {
			Live l = area.live(c.intParam("lid"));
			l.likes.remove(c.user);
			return new JSONObject().put("lid", l.id).put("like", false).put("count", l.likes.size());
		});

		b.api("GET", "comments", c -> {
			JSONArray list = new JSONArray();
			for (Comment m : area.live(c.intParam("lid")).comments)
				list.put(new JSONObject().put("id", m.id()).put("user_id", m.user().id).put("username", m.user().username)
						.put("avatar", m.user().avatar).put("content", m.content()).put("created_at", State.date(m.createdAt())));
			return list;
		});

		b.api("POST", "comments", c -> {
			Live l = area.live(c.intParam("lid"));
			String content = c.param("content").trim();
			if (content.isEmpty() || content.length() > 255)
				throw new Backend.Fail("a comment must have 1 to 255 characters");
			Comment m = new Comment(s.nextId(), c.user, content, State.now());
			l.comments.add(m);
			return new JSONObject().put("id", m.id());
		});
	}

	Live live(int id) throws Backend.Fail {
		for (Live l : lives)
			if (l.id == id)
				return l;
		throw new Backend.Fail("post not found");
	}

	/** The post as viewer sees it, with its latest comment. */
	static JSONObject json(State s, Live l, State.User viewer) throws org.json.JSONException {
		JSONObject o = new JSONObject().put("id", l.id).put("aid", l.activity.id).put("user_id", l.user.id)
				.put("username", l.user.username).put("avatar", l.user.avatar).put("type", l.type)
				.put("content", l.content).put("description", l.description).put("extra", l.extra)
				.put("original", l.original).put("filesize", l.filesize).put("comment_count", l.comments.size())
				.put("like_count", l.likes.size()).put("like", l.likes.contains(viewer))
				.put("created_at", State.date(l.createdAt));
		if (!l.comments.isEmpty()) {
			Comment last = l.comments.get(l.comments.size() - 1);
			o.put("cusername", last.user().username).put("cavatar", last.user().avatar).put("ccontent", last.content());
		}
		return o;
	}

	/** A JPEG of the picture scaled to THUMBNAIL on its longest side, or the picture itself when it is smaller or unreadable. */
	static byte[] thumbnail(byte[] picture) throws IOException {
		BufferedImage image = ImageIO.read(new ByteArrayInputStream(picture));
		if (image == null || Math.max(image.getWidth(), image.getHeight()) <= THUMBNAIL)
			return picture;
		double scale = (double) THUMBNAIL / Math.max(image.getWidth(), image.getHeight());
		int w = Math.max(1, (int) (image.getWidth() * scale)), h = Math.max(1, (int) (image.getHeight() * scale));
		BufferedImage small = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		small.getGraphics().drawImage(image.getScaledInstance(w, h, Image.SCALE_SMOOTH), 0, 0, null);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(small, "jpg", out);
		return out.toByteArray();
	}
}
