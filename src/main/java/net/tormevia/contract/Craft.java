package net.tormevia.contract;

import net.tormevia.utils.Utils;

public class Craft extends Contract {

	public static final String SEED = "CRAFT_SEED_PLACEHOLDER";
	public static final String PASSWORD = Utils.hash(SEED);

	@Override
	public void run() {

		/**
		 * if is_craft is 1, then it's a craft request otherwise it's a disassembling request
		 * if amount is omitted, then it's 1
		 */

		Long isCraft = getLongRequired("is_craft");
		String domain = getRequired("domain");
		String address = getAddress("address");
		Double amount = getDouble("amount", 1d);
		String contractAddress = hashAddress(scriptPath);

		if (getAccount(domain, contractAddress) == null) {
			Utils.error("this contract does not exist");
		}

		if (isCraft == 1) {

			for (String tokenDomain : params.keySet()) {
				if (!tokenDomain.equals("domain")) {

					String tokenPass = getRequired(tokenDomain + "Pass");
					Double recipeItemCount = getDoubleRequired(tokenDomain);

					regAccount(scriptPath, tokenDomain, contractAddress, PASSWORD, scriptPath);
					tokenSend(
						scriptPath,
						tokenDomain,
						address,
						contractAddress,
						Utils.round(recipeItemCount * amount),
						tokenPass, // Grant access to the contract so that it can take the required components.,
						null
					);

				}
			}

			tokenSend(
				scriptPath,
				domain,
				contractAddress,
				address,
				Utils.round(amount),
				tokenPass(domain, contractAddress, PASSWORD),
				null
			);

		}
		else {

			String tokenPass = getRequired(domain + "Pass");

			tokenSend(
				scriptPath,
				domain,
				address,
				contractAddress,
				Utils.round(amount),
				tokenPass, // Grant the contract access to the container so that it can be destroyed.,
				null
			);

			for (String tokenDomain : params.keySet()) {
				if (!tokenDomain.equals("domain")) {

					Double recipeItemCount = getDoubleRequired(tokenDomain);

					tokenSend(
						scriptPath,
						tokenDomain,
						contractAddress,
						address,
						Utils.round(recipeItemCount * amount),
						tokenPass(tokenDomain, contractAddress, PASSWORD), // Password is used in the function #tokenPass,
						null
					);

				}
			}

		}

	}
}
