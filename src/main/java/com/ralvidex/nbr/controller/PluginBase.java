/*
 * Stores the host services that a plug-in object receives, and swaps per-thread context around
 * each host call. The setters return this, so a caller can chain them. SetupPlugin saves the
 * calling thread's context class loader and its thread-bound log service in per-thread slots, then
 * installs this plug-in's own. CleanupPlugin restores both and clears the slots. The two must
 * therefore run as a pair on the same thread.
 */
package com.ralvidex.nbr.controller;

import com.company.product.api.plugin.factory.services.JvmArgumentsProvider;
import com.company.product.api.plugin.factory.services.LocalizationService;
import com.company.product.api.plugin.factory.services.LogService;
import com.company.product.api.plugin.factory.services.ProductMetadataService;
import com.company.product.api.plugin.factory.services.SettingsService;

/**
 * Holds the host services handed to a plug-in object; SetupPlugin binds its log service and class
 * loader to the calling thread for the length of a host call, CleanupPlugin undoes it.
 */
public abstract class PluginBase {
	protected LogService logService;
	protected ProductMetadataService metadataService;
	protected LocalizationService localizationService;
	protected JvmArgumentsProvider jvmArgumentsProvider;
	protected SettingsService settingsService;

	/**
	 * These slots are per thread, so one plug-in instance can be entered from several threads at
	 * once, and each thread restores only its own saved values.
	 */
	private final ThreadLocal<ClassLoader> previousClassLoader = new ThreadLocal<>();
	private final ThreadLocal<LogService> previousLogService = new ThreadLocal<>();

	public PluginBase setLogService(LogService logService) {
		this.logService = logService;
		return this;
	}

	public PluginBase setProductMetadataService(ProductMetadataService metadataService) {
		this.metadataService = metadataService;
		return this;
	}

	public PluginBase setLocalizationService(LocalizationService localizationService) {
		this.localizationService = localizationService;
		return this;
	}

	public PluginBase setJvmArgumentsProvider(JvmArgumentsProvider jvmArgumentsProvider) {
		this.jvmArgumentsProvider = jvmArgumentsProvider;
		return this;
	}

	public PluginBase setSettingsService(SettingsService settingsService) {
		this.settingsService = settingsService;
		return this;
	}

	/**
	 * Do not nest this on one thread: a second call before CleanupPlugin would save this plug-in's
	 * values as the previous ones.
	 */
	protected void SetupPlugin() {
		previousClassLoader.set(Thread.currentThread().getContextClassLoader());
		previousLogService.set(PluginInfoService.LOG_SERVICE.get());
		// getClass() gives the concrete subclass, so this installs the loader that loaded the
		// actual plug-in.
		Thread.currentThread().setContextClassLoader(getClass().getClassLoader());
		// From here until CleanupPlugin, PluginInfoService.log on this thread writes to this
		// service; a null service makes log fall back to java.util.logging.
		PluginInfoService.LOG_SERVICE.set(logService);
	}

	protected void CleanupPlugin() {
		Thread.currentThread().setContextClassLoader(previousClassLoader.get());
		PluginInfoService.LOG_SERVICE.set(previousLogService.get());
		// The slots are removed rather than set to null, so a pooled thread keeps no reference to
		// the loader or the service.
		previousClassLoader.remove();
		previousLogService.remove();
	}
}
