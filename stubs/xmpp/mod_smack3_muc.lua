-- For the ride-group server (prosody.cfg.lua): Smack 3.2.1 keeps only the last <status/> of a
-- room presence, so in the self-presence of a new room the 201 (room created) goes last, where
-- that client looks for it.
local st = require "util.stanza";

module:hook("presence/full", function(event)
	local x = event.stanza:get_child("x", "http://jabber.org/protocol/muc#user");
	local created = false;
	if x then
		x:maptags(function(tag)
			if tag.name == "status" and tag.attr.code == "201" then
				created = true;
				return nil;
			end
			return tag;
		end);
	end
	if created then
		x:add_direct_child(st.stanza("status", { code = "201" }));
	end
end, 10);
