/*
 * A section variant that bundles one license activation and one instance activation, both created
 * eagerly in field initialisers. As an ActivationSection it also inherits extra data, profile,
 * identifier and enabled state.
 */
package app.activation2;

public class MultiDeviceActivation extends ActivationSection {
	
	private MultiDeviceLicenseActivation licenseActivation = new MultiDeviceLicenseActivation();
	private InstanceActivation instanceActivation = new InstanceActivation();
	
	public MultiDeviceActivation() {
		super("Multi Device Activation");
	
	}

	public InstanceActivation getInstanceActivation() {
		return instanceActivation;
	}

	public MultiDeviceLicenseActivation getLicenseActivation() {
		return licenseActivation;
	}
	
	

}
