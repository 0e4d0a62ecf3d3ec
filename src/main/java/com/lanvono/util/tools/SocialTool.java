package com.lanvono.util.tools;

import com.lanvono.bpm.Alert;
import com.lanvono.objects.System.User;
import com.lanvono.util.AppLog;
import com.lanvono.util.Globals;
import com.lanvono.util.Grant;
import com.lanvono.util.GroupDB;
import com.lanvono.util.ObjectDB;
import com.lanvono.util.ObjectField;
import com.lanvono.util.SocialPost;
import com.lanvono.util.Tool;
import com.lanvono.util.engine.CoreCache;
import com.lanvono.util.engine.JobQueue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * SocialTool manages social posts, likes and follows.
 */
public class SocialTool {
	private SocialTool() {}

	/**
	 * Count posts
	 * @param g grant
	 * @param target target object, optional
	 * @param rowId target row ID, optional
	 * @param authorId author user ID, optional
	 * @param act include posts of the public user or not
	 * @param audit audit mode
	 * @return count of posts
	 */

	public static long countPosts(Grant g, String target, String rowId, String authorId, boolean act, boolean audit) {
		boolean[] crud = g.changeAccess("SocialPost", true, true, true, false);
		try {
			ObjectDB s = audit ? g.getObject("audit_SocialPost", "SocialPost") : g.getTmpObject("SocialPost");

			synchronized(s) {
				s.resetFilters();

				if (audit) {
					s.setFieldFilter("pstUserId", getDesignerId());
				} else {
					if (target != null && rowId != null)
						s.setFieldFilter("pstObject", target + ":" + rowId);
					if (authorId != null)
						s.setFieldFilter("pstUserId", authorId);
					if (!act)
						s.setFieldFilter("pstUserId.usr_login", "<>'" + Globals.getPublicLogin() + "'");
				}

				return s.count();
			}
		} finally {
			g.changeAccess("SocialPost", crud);
		}
	}

	/**
	 * Search posts
	 * @param g grant
	 * @param target target object, optional
	 * @param rowId target row ID, optional
	 * @param page page index
	 * @param act include posts of the public user or not
	 * @param audit audit mode
	 * @param level audit level, or C for closed posts (only for audit)
	 * @return posts
	 */
	public static List<SocialPost> search(Grant g, String target, String rowId, int page, boolean act, boolean audit, String level) {
		List<SocialPost> list = new ArrayList<>();

			boolean[] crud = g.changeAccess("SocialPost", true, true, true, false);
			try {
				ObjectDB s = audit ? g.getObject("audit_SocialPost", "SocialPost") : g.getTmpObject("SocialPost");

				synchronized(s) {
					s.resetFilters();

					if (audit) {
						s.setFieldFilter("pstUserId", getDesignerId());
						s.setFieldFilter("pstStatus", SocialPost.STATE_OPENED);
						if (SocialPost.STATE_CLOSED.equals(level))
							s.setFieldFilter("pstStatus", level);
						else if (!Tool.isEmpty(level))
							s.setFieldFilter("pstLevel", level);
					} else {
						if (target != null && rowId != null)
							s.setFieldFilter("pstObject", target + ":" + rowId);
						if (!act)
							s.setFieldFilter("pstUserId.usr_login", "<>'" + Globals.getPublicLogin() + "'");
					}

					s.setCurrentPage(page);
					List<String[]> v = s.search(true);
					for (int i = 0; i < v.size(); i++) {
						s.setValues(v.get(i));
						SocialPost p = prepare(g, s);
						if (p != null)
							list.add(p);
					}

					return list;
				}
			} finally {
				g.changeAccess("SocialPost", crud);
			}
	}

	/**
	 * Get post by ID
	 * @param g grant
	 * @param postId publication ID
	 * @return post
	 */
	public static SocialPost get(Grant g, String postId) {
		boolean[] crud = g.changeAccess("SocialPost", true, true, true, false);
		try {
			ObjectDB s = g.getTmpObject("SocialPost");

			synchronized(s) {
				s.resetFilters();
				if (s.select(postId))
					return prepare(g, s);
				else
					return null;
			}
		} finally {
			g.changeAccess("SocialPost", crud);
		}
	}

	/**
	 * Prepare post to go back to browser
	 * @param g grant
	 * @param post post
	 * @return publication description
	 */
	private static SocialPost prepare(Grant g, ObjectDB post) {
		SocialPost p = new SocialPost();
		p.id = post.getRowId();
		p.message = post.getFieldValue("pstMessage");
		p.datetime = post.getFieldValue("pstDate");
		p.pub = !Tool.isTrue(post.getFieldValue("pstFollowersOnly"));
		p.elapsed = p.elapsedTime(g);
		p.status = post.getFieldValue("pstStatus");
		p.level = post.getFieldValue("pstLevel");

		String[] mo = post.getFieldValue("pstObject").split(":");
		if (mo != null && mo.length == 2) {
			p.target = mo[0].length() > 0 ? mo[0] : null;
			p.rowId = mo[1].length() > 0 ? mo[1] : null;
		}

		p.author.userId = post.getFieldValue("pstUserId");
		p.author.login = post.getFieldValue("pstUserId.usr_login");
		p.author.fullName = (post.getFieldValue("pstUserId.usr_first_name") + " " + post.getFieldValue("pstUserId.usr_last_name")).trim();
		if (Tool.isEmpty(p.author.fullName))
			p.author.fullName = p.author.login;
		p.author.imageId = post.getFieldValue("pstUserId.usr_image_id");

		List<String[]> l = g.query("select l.lik_date, u.usr_login, u.usr_first_name, u.usr_last_name from m_user u, social_like l where l.lik_user_id=u.row_id and l.lik_post_id=" + p.id + " order by l.lik_date desc");
		p.count = l.size();
		if (p.count > 0) {
			final int max = 20;
			p.likes = new ArrayList<>();
			for (int j = 0; j < p.count; j++) {
				String[] val = l.get(j);
				String fullName = (val[2] + " " + val[3]).trim();
				if (fullName.length() == 0)
					fullName = val[1];
				if (j < max)
					p.likes.add(fullName);
				if (val[1].equals(g.getLogin())) // if connected user likes
					p.like = true;
			}
		}

		return p;
	}

	/** Post a new message to the social network
	 * @param g grant
	 * @param message message
	 * @param pub public/private
	 */
	public static void post(Grant g, final String message, boolean pub) {
		SocialTool.post(g, null, message, pub, null, null);
	}

	/** Post a new message to the social network for a specific object
	 * @param g grant
	 * @param message message
	 * @param target target object
	 */
	public static void post(Grant g, final String message, ObjectDB target) {
		SocialTool.post(g, null, message, true, target == null ? null : target.getName(), target == null ? null : target.getRowId());
	}

	/**
	 * Asynchronously post an automatic message about an event on an object, as the public user
	 */
	public static void post(Grant g, final String type, final String author, final ObjectDB target) {
		final Grant pub = Grant.getPublic();

		if (g == null || target == null || !target.isSocial()) return;

		if(Tool.isEmpty(type) || Tool.isEmpty(author)) return;

		if(GroupDB.isSystemUser(g.getLogin())) return; 
	
		if(GroupDB.isPublicUser(g.getLogin())) return;

		if(target.getName().startsWith("Social")) return; 

		if(target.getName().startsWith("AppLog")) return;

		if(target.getName().endsWith("Historic")) return;

		Runnable r = new Runnable() {
			@Override
			public void run() {
				String msg = pub.T("SOCIAL_INFO_" + type, "");
				msg =  msg.replace("%AUTHOR", author) .replace("%OBJ", target.getDisplay()).replace("%UKEY", target.getUserKeyLabel(null));
				if(target.getStatusField() != null)
					msg = msg.replace("%STATUS", target.getStatus());
	
				// Avoid filling the flow
				if("UPD".equals(type) || "STATUS".equals(type)) {
					boolean[] crud = g.changeAccess("SocialPost", true, true, true, false);
					try {
						ObjectDB sp = g.getTmpObject("SocialPost");
						
						synchronized(sp) {
							sp.resetFilters();
							sp.setFieldFilter("pstUserId", Grant.getPublic().getUserUniqueId());
							sp.setFieldFilter("pstObject", target.getName() + ":" + target.getRowId());
							sp.setFieldFilter("pstMessage", msg);
							sp.getField("pstDate").setFilterDateMin(Tool.getCurrentDateTime(-300000L));
							if(sp.search().size() > 0)
								return;
						}
					} finally {
						g.changeAccess("SocialPost", crud);
					}
				}

				SocialTool.post(pub, null, msg, true, target.getName(), target.getRowId());
			}
		};
		String app = Globals.getApplicationName();
		JobQueue.push("LanvonoSocialPost" + (Tool.isEmpty(app) ? "" : "-" + app), r);
		
	}

	// Cache for designer user ID
	private static String designerId = null;
	private static String getDesignerId() {
		if (designerId == null)
			designerId = GroupDB.getUserId("designer");
		return designerId;
	}
	public static Map<String, Long> countAuditPosts() {
		Grant g = Grant.getSystemAdmin();

		List<String[]> list = g.query("select pst_level, count(*) from social_post where pst_level is not null and pst_status = 'O' and pst_user_id = " + getDesignerId() + " group by pst_level");

		Map<String, Long> map = new HashMap<String, Long>();
		for (String v[] : list)
			map.put(v[0], Long.parseLong(v[1]));

		long closed = g.simpleQueryAsLong("select count(*) from social_post where pst_status = 'C' and pst_user_id = " + getDesignerId());
		map.put("C", closed);

		return map;
	}

	public static String postAudit(String level, String msg, String object, String rowId) {
		Grant g = Grant.getSystemAdmin();
		if (Tool.isEmpty(level))
			level = SocialPost.LEVEL_INFO;
		return post(g, getDesignerId(), null, msg, false, object, rowId, level, SocialPost.STATE_OPENED);
	}

	public static Map<String, String> searchAudit(String msg) {
		Map<String, String> map = new HashMap<String, String>();
		Grant g = Grant.getSystemAdmin();
		boolean[] crud = g.changeAccess("SocialPost", true, true, true, false);
		try {
			ObjectDB sp = g.getObject("audit_SocialPost", "SocialPost");

			synchronized(sp) {
				sp.resetFilters();
				sp.setFieldFilter("pstUserId", getDesignerId());
				if(!Tool.isEmpty(msg))
					sp.setFieldFilter("pstMessage", msg);

				List<String[]> list = sp.search();
				for (String[] row : list)
					map.put(row[sp.getFieldIndex("pstMessage")], row[0]);
			}
		} finally {
			g.changeAccess("SocialPost", crud);
		}

		return map;
	}

	public static void deleteAudit(Map<String, String> map) {
		if (Tool.isEmpty(map))
			return;

		Grant g = Grant.getSystemAdmin();
		boolean[] crud = g.changeAccess("SocialPost", true, true, true, true);
		try {
			ObjectDB sp = g.getObject("audit_SocialPost", "SocialPost");

			synchronized(sp) {
				sp.resetFilters();

				for(Map.Entry<String, String> e : map.entrySet())
					if (!e.getKey().startsWith("[runtime]") && sp.select(e.getValue()))
						sp.delete();
			}
		} finally {
			g.changeAccess("SocialPost", crud);
		}
	}

	/**
	 * Save post
	 * @param g grant
	 * @param id ID, optional: creates or update post if ID
	 * @param message message
	 * @param pub public/private
	 * @param target target object, optional
	 * @param rowId target row ID, optional
	 * @return ID post ID
	 */
	public static String post(Grant g, String id, String message, boolean pub, String target, String rowId) {
		return post(g, g.getUserUniqueId(), id, message, pub, target, rowId, null, null);
	}

	public static String post(Grant g, String userId, String id, String message, boolean pub, String target, String rowId, String level, String status) {
		if (g == null || Tool.isEmpty(message))
			return null;

		boolean[] crud = g.changeAccess("SocialPost", true, true, true, false);
		try {
			final ObjectDB sp = g.getTmpObject("SocialPost");

			synchronized(sp) {
				if (Tool.isEmpty(id) || ObjectField.DEFAULT_ROW_ID.equals(id)) {
					sp.resetValues(true, ObjectField.DEFAULT_ROW_ID);
					sp.setFieldValue("pstUserId", userId);
					sp.setFieldValue("pstDate", Tool.getCurrentDateTime());
					sp.setFieldValue("pstFollowersOnly", !pub);
					sp.setFieldValue("pstObject", !Tool.isEmpty(target) && !Tool.isEmpty(rowId) ? target + ":" + rowId : "");
				} else {
					// Make sure the message can't be moved or impersonated
					sp.resetFilters();
					sp.setFieldFilter("pstUserId", userId);
					if (!sp.select(id))
						return null;
				}

				sp.setFieldValue("pstMessage", message);
				if (!Tool.isEmpty(level))
					sp.setFieldValue("pstLevel", level);
				if (!Tool.isEmpty(status))
					sp.setFieldValue("pstStatus", status);
				sp.save();
				final String postId = sp.getRowId();
				if (message.indexOf("@") >= 0) {
					if (sp.select(postId)) {
						final String authorName = (sp.getFieldValue("usr_first_name") + " " + sp.getFieldValue("usr_last_name")).trim();
						final String author = Tool.isEmpty(authorName) ? sp.getFieldValue("usr_login") : authorName;

						JobQueue.push("Lanvono-social-notif", new Runnable() {
							@Override
							public void run() {
								SocialTool.notification(g, postId, message, author, target, rowId);
							}
						});
					}
				}
				return postId;
			}
		} finally {
			g.changeAccess("SocialPost", crud);
		}
	}

	/* Send an email alert to each user mentioned with @login in the message */
	public static void notification(Grant g, String postId, String message, String author, String target, String id) {

			String r = "@\\w+([\\.\\+-]?\\w+)*(@\\w+([\\.-]?\\w+)*(\\.\\w{2,})+)*";
			Matcher m = Pattern.compile(r).matcher(message);

			while(m.find()) {
				String login = m.group();
				login = (login != null ? login.trim() : null);
				if (login != null && login.length() > 1) {
					login = login.substring(1);
					String email = g.simpleQuery("select usr_email from m_user where usr_login='"+Tool.toSQL(login)+"'");

					/*
					If email found, send an alert
					*/
					if (!Tool.isEmpty(email)) {
						try {

							Alert alert = CoreCache.getInstance().getAlertByName("SocialPostNotif");

							if (alert != null) {
								String obj = null;
								String url = g.getServerURL() + HTMLTool.getMainURL(null);

								if (!Tool.isEmpty(target) && !Tool.isEmpty(id)) {
									ObjectDB t = g.getTmpObject(target);
									synchronized(t) {
										t.resetFilters();
										if (t.select(id)) {
											obj = t.getUserKeyLabel(null);
											url = HTMLTool.getDirectURL(t, true);
										}
									}
								}

								String lang = g.getLang();
								String subject = alert.getSubject(lang);
								subject = subject.replace("[AUTHOR]", author);
								subject = subject.replace("[OBJECT]", obj == null ? "" : obj);
								alert.setSubject(lang, subject);

								String msg = alert.getContent(lang);
								msg = msg.replace("[DIRECTURL]", url);
								msg = msg.replace("[MESSAGE]", "<div>" + Tool.toHTML(message) + "</div>");
								alert.setContent(lang, msg);

								alert.addRecipient(email, '1');
								ObjectDB sp = g.getTmpObject("SocialPost");
								alert.send(sp);
							}

						} catch(Exception e) {
							AppLog.error(SocialPost.class, "notification", "Send email error", e, g);
						}
					}
				}
			}

	}

	/** Update post status
	 * @param g grant
	 * @param id ID
	 * @param status new status
	 */
	public static void updateStatus(Grant g, String id, String status) {
		if (Tool.isEmpty(id))
			return;

		boolean[] crud = g.changeAccess("SocialPost", true, true, true, true);
		try {
			ObjectDB sp = g.getTmpObject("SocialPost");

			synchronized(sp) {
				sp.resetFilters();
				if (sp.select(id)) {
					sp.setFieldValue("pstStatus", status);
					sp.save();
				}
			}
		} finally {
			g.changeAccess("SocialPost", crud);
		}
	}


	/**
	 * Delete post
	 * @param g grant
	 * @param id ID
	 */
	public static void delete(Grant g, String id) {
		if (Tool.isEmpty(id))
			return;

		boolean[] crud = g.changeAccess("SocialPost", true, true, true, true);
		try {
			ObjectDB sp = g.getTmpObject("SocialPost");

			synchronized(sp) {
				// Only the author's own posts can be deleted
				sp.resetFilters();
				sp.setFieldFilter("pstUserId", g.getUserUniqueId());

				// Found and deleted
				if (sp.select(id))
					sp.delete();
			}
		} finally {
			g.changeAccess("SocialPost", crud);
		}
	}

	public static void deleteMessage(String filter) {
		Grant g = Grant.getSystemAdmin();
		boolean[] crud = g.changeAccess("SocialPost", true, true, true, true);
		try {
			ObjectDB sp = g.getTmpObject("SocialPost");

			synchronized(sp) {
				sp.resetFilters();
				sp.setFieldFilter("pstMessage", filter);
				List<String[]> list = sp.search();
				for(String[] val : list) {
					sp.setValues(val);
					sp.delete();
				}
			}
		} finally {
			g.changeAccess("SocialPost", crud);
		}
	}


	/**
	 * Like
	 * @param g grant
	 * @param id ID
	 */
	public static void like(Grant g, String id) {
		if (Tool.isEmpty(id))
			return;

		boolean[] crud = g.changeAccess("SocialLike", true, true, true, false);
		try {
			ObjectDB sl = g.getTmpObject("SocialLike");

			synchronized(sl) {
				sl.resetFilters();
				sl.setFieldFilter("likPostId", id);
				sl.setFieldFilter("likUserId", g.getUserUniqueId());
				List<String[]> v = sl.search();
				if (v.size() == 0) {
					sl.resetValues(true, ObjectField.DEFAULT_ROW_ID);
					sl.setFieldValue("likPostId", id);
					sl.setFieldValue("likUserId", g.getUserUniqueId());
					sl.setFieldValue("likDate", Tool.getCurrentDateTime());
					sl.save();
				}
			}
		} finally {
			g.changeAccess("SocialLike", crud);
		}
	}

	/**
	 * Unlike
	 * @param g grant
	 * @param id ID
	 */
	public static void unlike(Grant g, String id) {
		if (Tool.isEmpty(id))
			return;

		boolean[] crud = g.changeAccess("SocialLike", true, true, true, true);
		try {
			ObjectDB sl = g.getTmpObject("SocialLike");

			synchronized(sl) {
				sl.resetFilters();
				sl.setFieldFilter("likPostId", id);
				sl.setFieldFilter("likUserId", g.getUserUniqueId());
				List<String[]> v = sl.search();
				if (v.size() > 0) {
					// Found and deleted
					sl.setValues(v.get(0));
					sl.delete();
				}
			}
		} finally {
			g.changeAccess("SocialLike", crud);
		}
	}

	public static final String FOLLOW_REQUEST = "R";
	public static final String FOLLOW_ACCEPTED = "A";
	public static final String FOLLOW_DENIED = "D";

	/**
	 * Count follows
	 * @param g grant
	 * @param followed followed if true, following if false
	 * @param status follow status (null for all status)
	 * @return number of follows
	 */
	public static long countFollows(Grant g, boolean followed, String status) {
		final String me = followed ? "flwFollowedId" : "flwFollowerId";

		boolean[] crud = g.changeAccess("SocialFollow", true, true, true, false);
		try {
			ObjectDB sf = g.getTmpObject("SocialFollow");

			synchronized(sf) {
				sf.resetFilters();
				sf.setFieldFilter(me, g.getUserUniqueId());
				if (status != null)
					sf.setFieldFilter("flwStatus", status);
				return sf.search().size();
			}
		} finally {
			g.changeAccess("SocialFollow", crud);
		}
	}

	/**
	 * Search follows
	 * @param g grant
	 * @param followed followed if true, following if false
	 * @param status follow status (null for all status)
	 * @return follow information
	 */
	public static List<SocialPost.Author> searchFollows(Grant g, boolean followed, String status) {
		List<SocialPost.Author> list = new ArrayList<>();

		final String me = followed ? "flwFollowedId" : "flwFollowerId";
		final String you = followed ? "flwFollowerId" : "flwFollowedId";

		boolean[] crud = g.changeAccess("SocialFollow", true, true, true, false);
		try {
			ObjectDB sf = g.getTmpObject("SocialFollow");

			synchronized(sf) {
				sf.resetFilters();
				sf.setFieldFilter(me, g.getUserUniqueId());
				if (status != null)
					sf.setFieldFilter("flwStatus", status);
				List<String[]> v = sf.search();
				for (String[] val : v) {
					sf.setValues(val);
					SocialPost.Author author = prepare(g, sf, you);
					list.add(author);
				}
			}
		} finally {
			g.changeAccess("SocialFollow", crud);
		}

		return list;
	}

	private static final SocialPost SOCIALPOST = new SocialPost(); // for nested class

	/**
	 * Prepare follow
	 * @param g grant
	 * @param sf follow
	 * @param who followed or following (you!)
	 * @return author information
	 */
	private static SocialPost.Author prepare(Grant g, ObjectDB sf, String who) {
		SocialPost.Author author = SOCIALPOST.new Author();
		author.userId = sf.getFieldValue(who);
		author.login = sf.getFieldValue(who + ".usr_login");
		author.fullName = (sf.getFieldValue(who + ".usr_first_name") + " " + sf.getFieldValue(who + ".usr_last_name")).trim();
		if (Tool.isEmpty(author.fullName))
			author.fullName = author.login;
		author.imageId = sf.getFieldValue(who + ".usr_image_id");
		author.status = sf.getFieldValue("flwStatus");
		author.label = sf.getField("flwStatus").getDisplayValue();
		return author;
	}

	/**
	 * Follow
	 * @param g grant
	 * @param followedId followed user ID
	 * @return follow information
	 */
	public static SocialPost.Author follow(Grant g, String followedId) {
		return followStatus(g, g.getUserUniqueId(), followedId, FOLLOW_REQUEST);
	}

	/**
	 * Unfollow
	 * @param g grant
	 * @param followedId followed user ID
	 * @return null
	 */
	public static SocialPost.Author unfollow(Grant g, String followedId) {
		return followStatus(g, g.getUserUniqueId(), followedId, null);
	}

	/**
	 * Accept
	 * @param g grant
	 * @param followerId follower user ID
	 * @return follow information
	 */
	public static SocialPost.Author accept(Grant g, String followerId) {
		return followStatus(g, followerId, g.getUserUniqueId(), FOLLOW_ACCEPTED);
	}

	/**
	 * Deny
	 * @param g grant
	 * @param followerId follower user ID
	 * @return follow information
	 */
	public static SocialPost.Author deny(Grant g, String followerId) {
		return followStatus(g, followerId, g.getUserUniqueId(), FOLLOW_DENIED);
	}

	private static SocialPost.Author followStatus(Grant g, String followerId, String followedId, String status) {
		if (Tool.isEmpty(followerId) || Tool.isEmpty(followedId))
			return null;

		boolean[] crud = g.changeAccess("SocialFollow", true, true, true, true);
		try {
			ObjectDB sf = g.getTmpObject("SocialFollow");

			synchronized(sf) {
				sf.resetFilters();
				sf.setFieldFilter("flwFollowedId", followedId);
				sf.setFieldFilter("flwFollowerId", followerId);
				List<String[]> v = sf.search();
				if (v.size() > 0) {
					// Found and updated unless delete
					sf.setValues(v.get(0));
					if (status == null) {
						sf.delete();
						return null; // unfollow
					}
				} else if (FOLLOW_REQUEST.equals(status)) {
					// Not found and this is a follow request
					sf.resetValues(true, ObjectField.DEFAULT_ROW_ID);
					sf.setFieldValue("flwFollowedId", followedId);
					sf.setFieldValue("flwFollowerId", followerId);
				} else {
					return null;
				}
				if (status != null)
					sf.setFieldValue("flwStatus", status);
				sf.save();
				sf.select(sf.getRowId());
				String who = FOLLOW_REQUEST.equals(status) ? "flwFollowedId" : "flwFollowerId";
				return prepare(g, sf, who);
			}
		} finally {
			g.changeAccess("SocialFollow", crud);
		}
	}

	/**
	 * Search authors
	 * @param g grant
	 * @param req request string
	 * @param object target object
	 * @param all include the current user and already followed users
	 * @return author informations
	 */
	public static List<SocialPost.Author> searchAuthor(Grant g, String req, String object, boolean all) {
		final int max = 20;
		List<SocialPost.Author> list = new ArrayList<>();
		ArrayList<ObjectField> h = new ArrayList<>();

		if (Tool.isEmpty(object))
			object = "User";
		
		boolean[] crud = g.changeAccess(object, true, true, true, false);
		ObjectDB u = g.getObject("follow_" + object, object);
		synchronized(u) {
			String ss = u.getSearchSpec();
			try {
				String spec = ss + " and t.usr_active='" + User.ACTIVE + "'" + ( all ? "" : " and t.row_id<>" + g.getUserUniqueId() ) + ( all ? "" : " and not exists (select 1 from social_follow f where f.flw_followed_id=t.row_id and f.flw_follower_id=" + g.getUserUniqueId() + ")" );

				ObjectField f = null;
				if (g.getFlagParameter("COMPLETION_SENSITIVE")) {
					spec += " and (t.usr_login like ? or t.usr_last_name like ? or t.usr_first_name like ?)";
					f = new ObjectField(3, "%" + req + "%");
				} else {
					spec += " and (upper(t.usr_login) like ? or upper(t.usr_last_name) like ? or upper(t.usr_first_name) like ?)";
					f = new ObjectField(3, "%" + req.toUpperCase() + "%");
				}
				h.add(f);
				h.add(f);
				h.add(f);

				u.setSearchSpec(spec);
				u.getField("usr_last_name").setOrder(1);
				u.getField("usr_first_name").setOrder(2);
				u.getField("usr_login").setOrder(0);

				List<String[]> v = g.query(null, u.getQuery(h), h, max);
				for (int i = 0; i < v.size(); i++) {
					u.setValues(v.get(i));
					SocialPost.Author author = SOCIALPOST.new Author();
					author.userId = u.getRowId();
					author.login = u.getFieldValue("usr_login");
					author.fullName = (u.getFieldValue("usr_first_name") + " " + u.getFieldValue("usr_last_name")).trim();
					if (Tool.isEmpty(author.fullName))
						author.fullName = author.login;
					author.imageId = u.getFieldValue("usr_image_id");
					list.add(author);
				}
			} finally {
				g.changeAccess(object, crud);
				u.setSearchSpec(ss);
			}
		}

		return list;
	}
}
