/*
 * Models the result of a NAS operation: reachability, copy availability, remaining space and a
 * status code, which JAXB maps to XML and Gson maps to JSON. The nested enum pairs a code text
 * with an optional message, and the getters turn null fields into false or zero.
 */
package lannotor.model;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.lang3.StringUtils;

@XmlRootElement(name = "NasStatus")
public class Status {

	public enum OperationStatus {
		OPERATION_SUCCESSFUL("001 "), OPERATION_FAILED("002 "),
		INVALID_URI("100 "), FAILED_TO_REACH("101 "),IS_NOT_MOUNTED("201 "), FAILED_TO_MOUNT("200 "),
		FAILED_TO_UNMOUNT("300 "), FAILED_TO_REMOVE_DIRECTORY("301 "),FAILED_TO_COPY("400 ");
		private final String text;
		/**
		 * Held on the constant itself, so a message set here is seen by every Status holding that
		 * constant.
		 */
		private String message;

		public String getMessage() {
			return message;
		}

		public void setMessage(String message) {
			this.message = message;
		}

		OperationStatus(String text) {
			this.text = text;
		}

		@Override
		public String toString() {
			// A blank message gives the code alone, while OPERATION_FAILED with message "timeout"
			// gives "002 timeout", because each code text already ends in a space.
			return StringUtils.isBlank(message) ? text : this.text + this.message;
		}
	}

	/**
	 * No-argument constructor for JAXB unmarshalling.
	 */
	private Status() {
	}

	public Status(Boolean isReachable, Boolean isCopyAvailable, Long remainedSpace,  OperationStatus status) {
		this.isReachable = isReachable;
		this.isCopyAvailable = isCopyAvailable;
		this.remainedSpace = remainedSpace;
		this.operationStatus = status;
	}

	@SerializedName("isReachable")
	@XmlElement(name = "isReachable")
	private Boolean isReachable;
	
	@SerializedName("isCopyAvailable")
	@XmlElement(name = "isCopyAvailable")
	private Boolean isCopyAvailable;
	
	@SerializedName("remainedSpace")
	@XmlElement(name = "remainedSpace")
	private Long remainedSpace;
	
	@SerializedName("operationStatus")
	@XmlElement(name = "operationStatus")
	private OperationStatus operationStatus;

	public OperationStatus getOperationStatus() {
		return operationStatus;
	}

	public boolean getReachabilityStatus() {
		return Boolean.TRUE.equals(isReachable);
	}

	public boolean isCopyAvailable(){
		return Boolean.TRUE.equals(isCopyAvailable);
	}

	public double getRemainedSpace(){
		// A missing value reads as zero, widened from long to double.
		return remainedSpace == null ? 0 : remainedSpace;
	}
	
	public String toJson(){
		Gson g = new GsonBuilder().create();
		// Gson writes the enum by its constant name rather than through toString, so any message
		// is left out.
		return g.toJson(this);
	}

	@Override
	public String toString() {
		return toJson();
	}
}
