package br.com.gradeti.gace.client.entity;

/**
 * Stand-in for the sign-in result: the status and, when known, the user's profile.
 */
public class AuthcResult {

	public enum AuthcStatus {
		OK, ERROR, BLOCKED, INACTIVE, EXPIRED
	}

	private final AuthcStatus status;
	private final UserProfile userProfile;

	public AuthcResult(AuthcStatus status, UserProfile userProfile) {
		this.status = status;
		this.userProfile = userProfile;
	}

	public AuthcStatus getStatus() {
		return status;
	}

	public UserProfile getUserProfile() {
		return userProfile;
	}

	public static class UserProfile {
		private final UserId userId;

		public UserProfile(UserId userId) {
			this.userId = userId;
		}

		public UserId getUserId() {
			return userId;
		}
	}

	/**
	 * The ecokey is the user's tenant id.
	 */
	public static class UserId {
		private final String ecokey;
		private final String userkey;

		public UserId(String ecokey, String userkey) {
			this.ecokey = ecokey;
			this.userkey = userkey;
		}

		public String getEcokey() {
			return ecokey;
		}

		public String getUserkey() {
			return userkey;
		}
	}
}
