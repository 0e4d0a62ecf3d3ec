/*
 * Holds cached configuration data as public fields that other code assigns and reads directly; the
 * class has no behavior of its own. Most collections start null and must be assigned by whoever
 * fills the cache before readers use them, while three maps start empty. Since the class is
 * Serializable and no field is transient, every value stored in these fields must itself be
 * serializable for an instance to serialize.
 */
package com.lanvono.util.engine;

import com.lanvono.bpm.Alert;
import com.lanvono.util.Action;
import com.lanvono.util.AppLogEvent;
import com.lanvono.util.Constraint;
import com.lanvono.util.CronDefinition;
import com.lanvono.util.Disposition;
import com.lanvono.util.FieldStateTransition;
import com.lanvono.util.FieldStyle;
import com.lanvono.util.GroupDB;
import com.lanvono.util.ListOfValuesData;
import com.lanvono.util.MenuItem;
import com.lanvono.util.ObjectField;
import com.lanvono.util.ObjectLocation;
import com.lanvono.util.ObjectVisibility;
import com.lanvono.util.Resource;
import com.lanvono.util.SharedScript;
import com.lanvono.util.Shortcut;
import com.lanvono.util.Template;
import com.lanvono.util.View;
import com.lanvono.util.WebZone;

import java.io.Serializable;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class CoreCacheData implements Serializable {
    /**
     * Fixed stream identifier; changing it makes instances serialized earlier fail to deserialize
     * against this class.
     */
    private static final long serialVersionUID = 1L;

    public List<String> m_langs = null;
    /**
     * ConcurrentHashMap rejects null keys and null values, so no entry in these maps can record an
     * absent value.
     */
    public ConcurrentHashMap<String, GroupDB> m_groups = null;
    public ConcurrentHashMap<String, Action> m_actions = null;
    public ConcurrentHashMap<String, View> m_views = null;
    public ConcurrentHashMap<String, Shortcut> m_shortcuts = null;
    /**
     * Each WebZone keeps its name, zone and language as interned strings, while its title, URL and
     * content stay raw and are resolved against a Grant only when read.
     */
    public ConcurrentHashMap<String, WebZone> m_webzones = null;
    public ConcurrentHashMap<String, HashMap<String, String>> m_texts = null;
    public ConcurrentHashMap<String, Disposition> m_dispositions = null;
    public ConcurrentHashMap<String, Resource> m_resources = null;
    public ConcurrentHashMap<String, SharedScript> m_sharedScripts = null;
    public ConcurrentHashMap<String, SharedScript> m_objectScripts = null;
    public List<URL> m_sharedLibURLs = null;
    public ConcurrentHashMap<String, String> m_dateFormat = null;
    public ConcurrentHashMap<String, List<ObjectVisibility>> m_visibilities = null;
    public ConcurrentHashMap<String, Constraint> m_constraints = null;
    public ConcurrentHashMap<String, AppLogEvent> m_logEvents = null;
    public ConcurrentHashMap<String, ObjectLocation> m_locations = null;
    public ConcurrentHashMap<String, List<MenuItem>> m_menu = null;
    public ConcurrentHashMap<String, Template> m_templates = null;
    public ConcurrentHashMap<String, String> m_templateIds = null;

    public List<String> m_metaObjectFields = null;
    /**
     * Created at construction, unlike the null fields around it, so callers can add entries
     * without first assigning the map.
     */
    public ConcurrentHashMap<String, ObjectField> m_fields = new ConcurrentHashMap<>();
    public ConcurrentHashMap<String, List<FieldStyle>> m_fieldStyles = null;
    public ConcurrentHashMap<String, ListOfValuesData> m_langLists = new ConcurrentHashMap<>();
    public ConcurrentHashMap<String, List<String[]>> m_linkedLists = new ConcurrentHashMap<>();

    /**
     * These values are raw byte arrays, kept undecoded.
     */
    public ConcurrentHashMap<String, byte[]> m_objects = null;
    public ConcurrentHashMap<String, byte[]> m_processes = null;
    public ConcurrentHashMap<String, Character> m_associate = null;

    public ConcurrentHashMap<String, List<FieldStateTransition>> m_transitions = null;

    public ConcurrentHashMap<String, Alert> m_alerts = null;
    public ConcurrentHashMap<String, String> m_alertIds = null;

    public ConcurrentHashMap<String, CronDefinition> m_crontab = null;

    public ConcurrentHashMap<String, List<String[]>> m_cascad = null;

    public ConcurrentHashMap<String, ConcurrentHashMap<String, String>> m_moduleChildren = null;

    public List<String> m_privateSysParams = null;
    public List<String> m_modelObjects = null;
}
