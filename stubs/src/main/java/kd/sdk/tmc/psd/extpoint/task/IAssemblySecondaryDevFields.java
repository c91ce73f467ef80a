// Stand-in for the Kingdee treasury SDK's kd.sdk.tmc.psd.extpoint.task.IAssemblySecondaryDevFields: extension point giving extra fields for a bill pushed to payment.
package kd.sdk.tmc.psd.extpoint.task;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public interface IAssemblySecondaryDevFields {
    Map<String, Object> assemblySecondaryDevFields(DynamicObject bill);
}
