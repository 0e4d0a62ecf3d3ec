/*
 * Stores and fetches files in a cloud object store through one put/get/close interface, using
 * jclouds' generic BlobStore for S3, Google Cloud Storage and Azure Blob, and the Swift API
 * directly for OpenStack Swift. The constructor reads a JSON configuration, sets at most one
 * provider flag and opens either the context/store pair or the Swift API. put and get then branch
 * on those same flags. Files are exchanged as JSON objects with name, content, encoding and mime
 * keys, and close releases whichever client was opened.
 */
package com.lanvono.util.tools;

import com.lanvono.util.AppLog;
import com.lanvono.util.Globals;
import com.lanvono.util.Grant;
import com.lanvono.util.Tool;

import java.io.InputStream;

import org.apache.commons.io.IOUtils;
import org.jclouds.ContextBuilder;
import org.jclouds.blobstore.BlobStore;
import org.jclouds.blobstore.BlobStoreContext;
import org.jclouds.blobstore.domain.Blob;
import org.jclouds.blobstore.domain.MutableBlobMetadata;
import org.jclouds.blobstore.options.PutOptions;
import org.jclouds.io.MutableContentMetadata;
import org.jclouds.io.Payload;
import org.jclouds.io.payloads.BaseMutableContentMetadata;
import org.jclouds.io.payloads.ByteArrayPayload;
import org.jclouds.openstack.swift.v1.SwiftApi;
import org.jclouds.openstack.swift.v1.domain.Container;
import org.jclouds.openstack.swift.v1.domain.SwiftObject;
import org.jclouds.openstack.swift.v1.features.ContainerApi;
import org.jclouds.openstack.swift.v1.features.ObjectApi;
import org.json.JSONObject;

public class CloudStorageTool implements AutoCloseable {
	/**
	 * The configured provider string is compared with these values and also passed unchanged to
	 * ContextBuilder.newBuilder, so it must also be an id that jclouds accepts.
	 */
	public static final String AWS_S3 = "aws-s3";
	public static final String GOOGLE_CLOUD_STORAGE = "google-cloud-storage";
	public static final String AZUREBLOB = "azureblob";
	public static final String OPENSTACK_SWIFT = "openstack-swift";

	/**
	 * The constructor sets at most one of these flags and throws when none matches.
	 */
	private boolean isAWSS3 = false;
	private boolean isGoogleCloudStorage = false;
	private boolean isAzureBlob = false;
	private boolean isOpenStackSwift = false;

	private Grant grant = null;

	/**
	 * Get grant
	 * @return grant Grant
	 */
	public Grant getGrant() { return grant; }

	/**
	 * Set grant
	 * @param grant Grant
	 */
	public void setGrant(Grant grant) { this.grant = grant; }

	private String provider = null;
	
	/**
	 * Get provider
	 */
	public String getProvider() { return provider; }
	
	/**
	 * Set only on the BlobStore path; close releases the context.
	 */
	private BlobStoreContext context = null;
	private BlobStore store = null;
	
	/**
	 * Set only when the provider is openstack-swift.
	 */
	private SwiftApi swiftApi = null;
	private ContainerApi swiftContainerApi = null;
	private Container swiftContainer = null;

	/**
	 * Shared multipart option for S3 and Azure uploads.
	 */
	private static final PutOptions MULTIPART = PutOptions.Builder.multipart();
	
	private String region = null;

	/**
	 * Get region name
	 */
	public String getRegion() { return region; }

	private String container = null;

	/**
	 * Get container name
	 */
	public String getContainer() { return container; }
	
	/**
	 * Constructor
	 * @param config JSON configuration
	 * @throws Exception
	 */
	public CloudStorageTool(JSONObject config) throws Exception {
		this(null, config);
	}

	/**
	 * Constructor
	 * @param g Grant
	 * @param config JSON configuration
	 * @throws Exception
	 */
	public CloudStorageTool(Grant g, JSONObject config) throws Exception {
		grant = g;
		try {
			if(config == null) throw new Exception("No configuration");
			// getString throws when "provider" is missing; the catch below then logs with provider
			// still null.
			provider = config.getString("provider");
			if(AWS_S3.equals(provider)) isAWSS3 = true;
			else if(GOOGLE_CLOUD_STORAGE.equals(provider)) isGoogleCloudStorage = true;
			else if(AZUREBLOB.equals(provider)) isAzureBlob = true;
			else if(OPENSTACK_SWIFT.equals(provider)) isOpenStackSwift = true;
			if(isAWSS3 || isGoogleCloudStorage || isAzureBlob) {
				context = ContextBuilder.newBuilder(provider)
					.credentials(config.optString("accessKeyId"), config.optString("secretAccessKey"))
					.buildView(BlobStoreContext.class);
				// The "container" key wins and "bucket" is the fallback, so {"bucket":"b1"} gives
				// b1; with neither key optString returns "" and the next line throws.
				container = config.optString("container", config.optString("bucket"));
				if(Tool.isEmpty(container)) throw new Exception("Empty container name");
				store = context.getBlobStore();
				// createContainer falls back to createBucket; a null location lets the provider
				// choose its default.
				if(config.optBoolean("createContainer", config.optBoolean("createBucket"))
						&& !store.containerExists(container))
					store.createContainerInLocation(null,container);
			} else if(isOpenStackSwift) {
				// The identity joins tenant and username with a colon, e.g. tenant "t" and user
				// "u" give "t:u".
				swiftApi = ContextBuilder.newBuilder(provider)
					.endpoint(config.optString("authUrl"))
					.credentials(config.optString("tenant") + ":" + config.optString("username"), config.optString("password"))
					.buildApi(SwiftApi.class);
				region = config.optString("region");
				if(Tool.isEmpty(region)) throw new Exception("Empty region name");
				swiftContainerApi = swiftApi.getContainerApi(region);
				container = config.optString("container");
				if(Tool.isEmpty(container)) throw new Exception("Empty container name");
				// A null result means the container does not exist, and it is created only when
				// createContainer is true.
				swiftContainer = swiftContainerApi.get(container);
				if(config.optBoolean("createContainer") && swiftContainer == null)
					swiftContainerApi.create(container);
			} else throw new Exception("Unknown provider: " + provider);
		} catch(Exception e) {
			AppLog.error(getClass(), "constructor", "Unable to instanciate cloud storage for provider " + provider, e, grant);
			// Releases any client already built before the failure, so a failed constructor leaves
			// no open context, then rethrows.
			close();
			throw e;
		}
	}
	
	/**
	 * Put file in cloud object storage
	 * @param file File
	 * @return ETag of the stored file
	 * @throws Exception
	 */
	public String put(JSONObject file) throws Exception {
		if(isAWSS3 || isGoogleCloudStorage || isAzureBlob) {
			// Content is turned into bytes with the file's encoding, defaulting to the platform
			// encoding.
			byte[] data = Tool.getBytes(file.get("content"), file.optString("encoding", Globals.getPlatformEncoding()));
			Blob blob = store.blobBuilder(file.getString("name"))
				.payload(data)
				.contentType(file.optString("mime", "text/plain"))
				.contentLength(data.length)
				.build();
			// Returns the ETag reported by the store.
			return store.putBlob(container, blob, isGoogleCloudStorage ? PutOptions.NONE : MULTIPART); // Google Cloud Storage is forced to NONE put options
		} else if(isOpenStackSwift) {
			ObjectApi objectApi = swiftApi.getObjectApi(region, container);
			String encoding = file.optString("encoding", Globals.getPlatformEncoding());
			ByteArrayPayload payload = new ByteArrayPayload(Tool.getBytes(file.get("content"), encoding));
			BaseMutableContentMetadata md = new BaseMutableContentMetadata();
			// Unlike the BlobStore path, no text/plain default is applied; the content type is set
			// only when a mime is given.
			if(file.has("mime"))
				md.setContentType(file.getString("mime"));
			payload.setContentMetadata(md);
			return objectApi.put(file.getString("name"), payload);
		}
		// Reached only when no provider flag is set, which a successfully constructed instance
		// does not allow.
		return null;
	}

	public JSONObject get(String name) throws Exception {
		return get(name, false);
	}

	/**
	 * Get file from cloud object storage
	 * @param name Name
	 * @param withContent Get content ?
	 * @return File
	 * @throws Exception
	 */
	public JSONObject get(String name, boolean withContent) throws Exception {
		// The result always carries the name; the other keys depend on the provider branch.
		JSONObject file = new JSONObject().put("name", name);
		if(isAWSS3 || isGoogleCloudStorage || isAzureBlob) {
			Blob blob = store.getBlob(container, name);
			MutableBlobMetadata md = blob.getMetadata();
			file.put("etag", md.getETag());
			file.put("uri", md.getUri());
			file.put("public_uri", md.getPublicUri());
			// The modified date is best-effort; a conversion failure just leaves the key out.
			try { file.put("modified", Tool.toRFC822(md.getLastModified())); } catch(Exception e) {}
			MutableContentMetadata cmd = md.getContentMetadata();
			file.put("size", cmd.getContentLength().longValue());
			file.put("mime", cmd.getContentType());
			file.put("encoding", cmd.getContentEncoding());
			// The whole payload is read into memory as a byte array, and only when withContent is
			// true.
			if(withContent) try(InputStream in = blob.getPayload().openStream()) { file.put("content", IOUtils.toByteArray(in)); }
		} else if(isOpenStackSwift) {
			ObjectApi objectApi = swiftApi.getObjectApi(region, container);
			SwiftObject obj = objectApi.get(name);
			file.put("etag", obj.getETag());
			file.put("uri", obj.getUri());
			// The Swift branch has no public_uri key, unlike the BlobStore branch.
			try { file.put("modified", Tool.toRFC822(obj.getLastModified())); } catch(Exception e) {}
			Payload pl = obj.getPayload();
			MutableContentMetadata cmd = pl.getContentMetadata();
			file.put("size", cmd.getContentLength().longValue());
			file.put("mime", cmd.getContentType());
			file.put("encoding", cmd.getContentEncoding());
			if(withContent) try(InputStream in = pl.openStream()) { file.put("content", IOUtils.toByteArray(in)); }
		}
		return file;
	}
	
	@Override
	public void close() {
		// Null checks let close run after a partial construction; errors while closing are
		// swallowed.
		try {
			if(context != null) context.close();
			if(swiftApi != null) swiftApi.close();
		} catch(Exception e) { /* Ignored */ }
	}
}
