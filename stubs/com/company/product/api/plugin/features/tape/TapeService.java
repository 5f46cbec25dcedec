/* Stand-in for the host API (the product director that loads this plug-in): a plain replacement with the members the plug-in calls. */
package com.company.product.api.plugin.features.tape;

import com.company.product.api.plugin.features.tape.call.GetTapeDriveServiceRequest;
import com.company.product.api.plugin.features.tape.call.GetTapeLibraryServiceRequest;
import com.company.product.api.plugin.features.tape.call.ListDevicesRequest;
import com.company.product.api.plugin.features.tape.call.ListDevicesResponse;
import com.company.product.api.plugin.features.tape.drive.TapeDriveService;
import com.company.product.api.plugin.features.tape.library.TapeLibraryService;

public interface TapeService {
	ListDevicesResponse listDevices(ListDevicesRequest request) throws TapeException;

	TapeLibraryService getTapeLibraryService(GetTapeLibraryServiceRequest request) throws TapeException;

	TapeDriveService getTapeDriveService(GetTapeDriveServiceRequest request) throws TapeException;
}
