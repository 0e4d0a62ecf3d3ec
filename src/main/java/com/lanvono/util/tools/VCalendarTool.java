package com.lanvono.util.tools;

import com.lanvono.util.Globals;
import com.lanvono.util.Grant;
import com.lanvono.util.Tool;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

/**
 * VCalendar service to generate iCal text/calendar tool <br/>
 * This format can be interpreted by a calendar client
 */
public class VCalendarTool {
	/**
	 * VCalendar mime type
	 */
	public static final String MIMETYPE = "text/calendar";
	/**
	 * VCalendar request mime type used to send an invitation
	 */
	public static final String MIMETYPE_REQUEST = MIMETYPE+"; method=REQUEST";
	/**
	 * VCalendar publish mime type used to mark the current event as done
	 */
	public static final String MIMETYPE_PUBLISH = MIMETYPE+"; method=PUBLISH";
	
	/**
	 * No instanciate (class of utilities)
	 */
	private VCalendarTool() {}

	/**
	 * VCalendar method enumeration
	 */
	public enum VCalendarMethod {
		/**
		 * REQUEST to send an invitation
		 */
		REQUEST,
		/**
		 * PUBLISH to mark the current event as done
		 */
		PUBLISH
	};
	
	/**
	 * Format a VCalendar VEVENT from an event descriptor
	 * @param event event to include in generated VCalendar
	 * @param g current grant
	 * @return formated VCalendar
	 */
	public static String vCalendar(VCalendarEvent event, Grant g) {
		// Wraps the event in a one-element array and uses the REQUEST method.
		return vCalendar(new VCalendarEvent[] { event }, g);
	}
	
	/**
	 * Format a VCalendar VEVENT from a list of events descriptor
	 * @param events list of events to include in generated VCalendar
	 * @param g current grant
	 * @return formated VCalendar
	 */
	public static String vCalendar(VCalendarEvent[] events, Grant g) {
		return vCalendar(events,g, VCalendarMethod.REQUEST);
	}

	/**
	 * Format a VCalendar VEVENT from a list of event descriptor
	 * @param events list of events to include in generated VCalendar
	 * @param g current grant
	 * @param method VCalendar method
	 * @return formated VCalendar
	 */
	public static String vCalendar(VCalendarEvent[] events, Grant g, VCalendarMethod method) {
		StringBuilder buf = new StringBuilder();
		buf.append("BEGIN:VCALENDAR\n");
		buf.append("VERSION:2.0\n");
		buf.append("CALSCALE:GREGORIAN\n");
		// A null method writes no METHOD line, and each event then renders with REQUEST statuses.
		if(method!=null)
			switch(method) {
			case REQUEST:
				buf.append("METHOD:REQUEST\n");
				break;
			case PUBLISH:
				buf.append("METHOD:PUBLISH\n");
				break;
			}
		// PRODID is built from the platform vendor, name and version.
		buf.append("PRODID:-//" + Globals.getPlatformVendor() + "//" + Globals.getPlatformName() + " " + Globals.getPlatformVersion() + "//EN\n");
		
		// A null array yields an empty calendar; each element must be non-null.
		if(events!=null) 
			for(int i=0; i<events.length; i++)
				buf.append(events[i].toString(g, method));

		buf.append("END:VCALENDAR\n");
		return buf.toString();	
	}
	
	/**
	 * Event descriptor to convert to schedule
	 */
	public static class VCalendarEvent {

		/**
		 * Event start date
		 */
		private Date start;
		/**
		 * Event end date
		 */
		private Date end;
		/**
		 * Event location
		 */
		private String location;
		/**
		 * Event organizer email
		 */
		private String organizerEmail;
		/**
		 * Event organizer name
		 */
		private String organizerName;
		/**
		 * Event attendee emails
		 */
		private String[] attendeeEmails;
		/**
		 * Event attendee names
		 */
		private String[] attendeeNames;
		/**
		 * Event summary/title
		 */
		private String summary;
		/**
		 * Event description
		 */
		private String description;
		/**
		 * Event unique identifier, the same in each rendering of this event
		 */
		private final String uid = UUID.randomUUID().toString();

		/**
		 * Event descriptor constructor
		 * @param start event start date
		 * @param end event end date
		 * @param location event location
		 * @param organizer event organizer email
		 * @param organizerName event organizer
		 * @param attendees event attendee emails
		 * @param attendeeNames event attendee names
		 * @param summary event summary
		 * @param description event description
		 */
		public VCalendarEvent(Date start, Date end, String location, String organizer, 
				 String organizerName, String[] attendees, String[] attendeeNames, String summary, 
				 String description) {
			this.start = start;
			this.end = end;
			this.location = location;
			this.organizerEmail = organizer;
			this.organizerName = organizerName;
			// When no usable name is given, each attendee email must contain '@', because toString
			// cuts the CN from it.
			this.attendeeEmails = attendees;
			//init attendee names only if atendee names array fit attendee arrays
			this.attendeeNames = (attendeeNames != null 
					&& attendees != null
					&& attendees.length == attendeeNames.length) ?
								attendeeNames : null;
			this.summary = summary;
			this.description = description;
		}

		/**
		 * Event descriptor constructor for event without organizer and attendee
		 * @param start event start date
		 * @param end event end date
		 * @param location event location
		 * @param summary event summary
		 * @param description event description
		 */
		public VCalendarEvent(Date start, Date end, String location, String summary, 
				 String description) {
			// Organizer and attendees stay null, so no ORGANIZER or ATTENDEE lines are written.
			this.start = start;
			this.end = end;
			this.location = location;
			this.summary = summary;
			this.description = description;
		}

		/**
		 * Get the start date of the event
		 * @return the start date of the event
		 */
		public Date getStart() {
			return start;
		}

		/**
		 * Set the start date of the event
		 * @param start date of the event to set
		 */
		public void setStart(Date start) {
			this.start = start;
		}

		/**
		 * Get the end date of the event
		 * @return the end date of the event
		 */
		public Date getEnd() {
			return end;
		}

		/**
		 * Set the end date of the event
		 * @param end date of the event to set 
		 */
		public void setEnd(Date end) {
			this.end = end;
		}

		/**
		 * Get the location of the event
		 * @return the location of the event
		 */
		public String getLocation() {
			return location;
		}
		
		/**
		 * Set the location of the event
		 * @param location to set
		 */
		public void setLocation(String location) {
			this.location = location;
		}

		/**
		 * Get the organizer of the event
		 * @return the organizer as an email
		 */
		public String getOrganizer() {
			return organizerEmail;
		}

		/**
		 * Set the organizer of the event
		 * @param organizer as an email  
		 */
		public void setOrganizer(String organizer) {
			this.organizerEmail = organizer;
		}
		
		/**
		 * @return the organizerName
		 */
		public String getOrganizerName() {
			return organizerName;
		}

		/**
		 * @param organizerName the organizerName to set
		 */
		public void setOrganizerName(String organizerName) {
			this.organizerName = organizerName;
		}

		/**
		 * Get the attendees of the event
		 * @return the attendees as an email array
		 */
		public String[] getAttendees() {
			return attendeeEmails;
		}

		/** 
		 * @return the attendeeNames
		 */
		public String[] getAttendeeNames() {
			return attendeeNames;
		}
		
		/**
		 * @param attendeeNames the attendeeNames to set
		 */
		public void setAttendeeNames(String[] attendeeNames) {
			// Unlike the constructor, no length check is made here. toString reads names by
			// attendee index, so this array must be at least as long as the attendees.
			this.attendeeNames = attendeeNames;
		}

		/**
		 * Set the attendees of the event
		 * @param attendees the attendees as an email array
		 */
		public void setAttendees(String[] attendees) {
			this.attendeeEmails = attendees;
		}

		/**
		 * Get the summary of the event
		 * @return the summary
		 */
		public String getSummary() {
			return summary;
		}

		/**
		 * Set the summary of the event
		 * @param summary the summary to set
		 */
		public void setSummary(String summary) {
			this.summary = summary;
		}

		/**
		 * Get the description of the event
		 * @return the description
		 */
		public String getDescription() {
			return description;
		}

		/**
		 * Set the description of the event
		 * @param description the description to set
		 */
		public void setDescription(String description) {
			this.description = description;
		}
		
		@Override
		public String toString() {
			// Renders with no grant and the REQUEST method.
			return toString(null);
		}

		public String toString(Grant g) {
			return toString(g, VCalendarMethod.REQUEST);
		}
		
		/***
		 * Get a date as a {@link java.util.Date} object and return the
		 * corresponding display string in UTC
		 * @param d date to be represented
		 * @return  date formated in UTC
		 */
		public static String toVCalendarDate(Date d){
			// A new formatter is made per call because SimpleDateFormat is not thread-safe. Output
			// is UTC with a literal Z suffix.
			SimpleDateFormat df=new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
			df.setTimeZone(Tool.UTC);
			return df.format(d);
		}

		/***
		 * Get a date as a string and return the
		 * corresponding display string in UTC
		 * @param d date to be represented
		 * @return  date formated in UTC
		 */
		public static String dateToVCalendarDate(String d){
			return toVCalendarDate(Tool.fromDateTime(d));
		}
		
		/***
		 * Get a datetime as a string and return the
		 * corresponding display string in UTC
		 * @param dt datetime to be represented
		 * @return  date formated in UTC
		 */
		public static String datetimeToVCalendarDate(String dt){
			return toVCalendarDate(Tool.fromDateTime(dt));
		}

		public String toString(Grant g, VCalendarMethod method) {
			StringBuilder buf = new StringBuilder();
			// One timestamp is taken per event and reused below.
			String now = toVCalendarDate(new Date());
			String status = "CONFIRMED";
			String attStatus = "NEEDS-ACTION;RSVP=TRUE";
			// PUBLISH keeps the event CONFIRMED and marks attendees ACCEPTED. Any other method, null
			// included, asks attendees to respond.
			if(method != null && method == VCalendarMethod.PUBLISH) {
				attStatus = "ACCEPTED";	
			}
			
			buf.append("BEGIN:VEVENT\n");
			buf.append("DTSTART:" + toVCalendarDate(start) + "\n");
			buf.append("DTEND:" + toVCalendarDate(end) + "\n");
			if(organizerEmail != null) {
				// Without an organizer name, CN is the part of the email before '@'; an email
				// lacking '@' makes substring throw.
				String orgName = !Tool.isEmpty(organizerName) ? organizerName : organizerEmail.substring(0, organizerEmail.indexOf('@'));
				buf.append("ORGANIZER;CN="+orgName+":MAILTO:" + organizerEmail + "\n");
				// The organizer is also listed as an attendee, always with PARTSTAT=ACCEPTED.
				buf.append("ATTENDEE;CUTYPE=INDIVIDUAL;ROLE=REQ-PARTICIPANT;PARTSTAT=ACCEPTED;CN="+orgName+":MAILTO:" + organizerEmail + "\n"); 
			}
			if(attendeeEmails != null) 
				for(int i=0; i<attendeeEmails.length; i++)
					buf.append("ATTENDEE;CUTYPE=INDIVIDUAL;ROLE=REQ-PARTICIPANT;PARTSTAT="+attStatus+";CN="+ 
					(attendeeNames != null && !Tool.isEmpty(attendeeNames[i]) ? attendeeNames[i] : attendeeEmails[i].substring(0, attendeeEmails[i].indexOf('@'))) +":MAILTO:" + attendeeEmails[i] + "\n");

			if(summary != null)
				buf.append("SUMMARY:" + escapeText(summary) + "\n");
			
			if(location != null)
				buf.append("LOCATION:" + escapeText(location) + "\n");
			
			if(description != null)
				buf.append("DESCRIPTION:" + escapeText(description) + "\n");
			
			buf.append("STATUS:"+status+"\n");
	        buf.append("TRANSP:OPAQUE\n");
	        buf.append("SEQUENCE:0\n");
	        // DTSTAMP, CREATED and LAST-MODIFIED share the same timestamp, and SEQUENCE is always
	        // 0.
	        buf.append("DTSTAMP:" + now + "\n");
	        buf.append("CREATED:" + now + "\n");
	        buf.append("LAST-MODIFIED:" + now + "\n");
	        // The UID is the event's random unique identifier plus the platform name.
	        buf.append("UID:" + uid + "@" + Globals.getPlatformName() + "\n");
			buf.append("END:VEVENT\n");

			return buf.toString();
		}

		private static String escapeText(String s) {
			return s.replace("\\", "\\\\").replace(";", "\\;").replace(",", "\\,")
					.replace("\r\n", "\\n").replace("\n", "\\n").replace("\r", "\\n");
		}
	}
}
