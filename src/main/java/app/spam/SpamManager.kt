/*
 * Builds and keeps up a spam filter over stored notifications. It has two parts: a trained text
 * scorer, fed by fixed sample passages and by user-labelled rows, and a keyword matcher that
 * returns category codes. reloadFilters is the central step. It resets the trainer, trains the
 * fixed passages, and walks one query cursor over the notification table to count labelled rows
 * and to train status-4 rows as ham and status-8 rows as spam. It then saves the trainer and
 * builds a fresh keyword classifier. classifyEmail runs that reload on first use, computeScore
 * asks the trainer directly for a score, and refreshSpamCount repeats the reload only when the
 * number of labelled rows changes. A companion object separately reports whether text contains
 * Arabic, CJK or Cyrillic characters.
 */
package app.spam

import android.content.Context
import android.database.Cursor
import android.preference.PreferenceManager
import android.util.Log
import app.alerts.AlertDatabase
import app.filter.SpamTrainer
import logging.Logger
import crypto.CipherSeeds
import crypto.HexAesCipher
import org.ahocorasick.trie.Trie
import java.io.IOException
import java.io.StringReader
import java.util.Locale

/**
 * Holds one statistical trainer and at most one keyword classifier per instance. reloadFilters
 * rebuilds both in a single pass, so they reflect the same labelled rows only when that pass
 * reaches the line that assigns the classifier.
 */
class SpamManager(mContext: Context) {

    /**
     * Stored as given and used for preferences, the content resolver, decryption of stored fields
     * and the account-address check.
     */
    private val context: Context = mContext
    /**
     * Statistical scorer shared by computeScore and the training helpers. reloadFilters resets it
     * before retraining, so examples never carry over from one reload to the next.
     */
    private val trainer = SpamTrainer()
    /**
     * Number of notification rows whose spam_status is 4 or 8, recorded at the last reload or
     * refresh. refreshSpamCount compares a fresh count against it to decide whether to retrain. It
     * stays 0 until the first reload or refresh runs.
     */
    private var spamCount: Int = 0
    /**
     * Null until a reloadFilters call gets as far as constructing it. classifyEmail takes null as
     * the cue to reload before classifying.
     */
    private var classifier: KeywordClassifier? = null

    /**
     * The script checks use no instance state, so they sit on the companion and can be called
     * without a SpamManager. They are independent of the trainer and the keyword classifier.
     */
    companion object ScriptDetector {
        /**
         * Fully qualified name of SpamManager, used as the log tag both by the outer class and by
         * the inner classifier's match logging.
         */
        private val TAG = SpamManager::class.java.name

        /**
         * Scans the string from the start and returns true at the first char whose Unicode block
         * is one of those listed. An empty string skips the loop and returns false. For example,
         * "abc" followed by one Arabic letter returns true on the fourth char without looking
         * further.
         */
        fun containsArabic(string: String): Boolean {
            for (i in 0 until string.length) {
                val ub = Character.UnicodeBlock.of(string.get(i))
                // Compares against the base Arabic block, its supplement, extended-A, both
                // presentation-form blocks and OLD_TURKIC. UnicodeBlock.of returns shared
                // constants, so == is enough here.
                if (ub == Character.UnicodeBlock.ARABIC
                        || ub == Character.UnicodeBlock.ARABIC_PRESENTATION_FORMS_A
                        || ub == Character.UnicodeBlock.ARABIC_PRESENTATION_FORMS_B
                        || ub == Character.UnicodeBlock.ARABIC_SUPPLEMENT
                        || ub == Character.UnicodeBlock.ARABIC_EXTENDED_A
                        || ub == Character.UnicodeBlock.OLD_TURKIC) {
                    // Early return; later chars are never examined once one matches.
                    return true
                }
            }
            // Reached only when no char matched, which includes the empty string.
            return false
        }

        /**
         * Same early-return scan as containsArabic, limited to the unified ideographs, extension A
         * and the compatibility ideographs. Kana and Hangul blocks are not listed, so text written
         * only in those scripts returns false.
         */
        fun containsCjk(string: String): Boolean {
            for (i in 0 until string.length) {
                // Each char is classified on its own. All three blocks listed lie in the Basic
                // Multilingual Plane, where one char is one whole character.
                val ub = Character.UnicodeBlock.of(string.get(i))
                if (ub == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS
                        || ub == Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS
                        || ub == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A) {
                    // Returns as soon as one ideograph is found, so mixed-script text such as
                    // Latin words with one ideograph still counts.
                    return true
                }
            }
            // No listed block seen, including when the string is empty.
            return false
        }

        /**
         * True as soon as any char falls in the base CYRILLIC block. The supplementary Cyrillic
         * blocks are not checked, and an empty string returns false.
         */
        fun containsCyrillic(string: String): Boolean {
            for (i in 0 until string.length) {
                val ub = Character.UnicodeBlock.of(string.get(i))
                if (ub == Character.UnicodeBlock.CYRILLIC) {
                    return true
                }
            }
            return false
        }
    }

    /**
     * Feeds a fixed set of built-in passages to the trainer as spam examples, giving it spam-side
     * data before any user-labelled rows are added. reloadFilters calls it right after
     * trainer.reset, so repeated reloads do not pile up copies of these passages.
     */
    private fun trainBakedSpam() {
        // Logged through android.util.Log, whereas keyword matches in the classifier go through
        // Logger.
        Log.i(TAG, "Adding baked spam")
        // One try wraps the whole loop. An IOException from any trainSpam call skips every later
        // passage and pass, and the method then returns normally after printing the trace, so
        // reloadFilters continues with a partly trained baseline.
        try {
            // 0 .. 4 is an inclusive range, so there are five passes. With twelve passages per
            // pass, trainSpam is called 60 times and each passage is submitted five times.
            for(i in 0 .. 4) {
                // use closes each StringReader when its block ends, whether trainSpam returns or
                // throws, so no reader stays open when an IOException jumps to the outer catch.
                StringReader(
                    """An open letter is a letter that is intended to be read by a wide audience, or a letter intended for an individual, but that is nonetheless widely distributed intentionally.[1]

Open letters usually take the form of a letter addressed to an individual but provided to the public through newspapers and other media, such as a letter to the editor or blog.[2] Especially common are critical open letters addressed to political leaders.

Currently there are very few sites solely specialising in publishing open letters. However, there are community sites where visitors can publish their own letters and promote them to a wider audience.[3] Sociological or historical research on open letters are also not found, although sociologists and historians have written open letters.[4] Recently, a professor of anthropology at Vidyasagar University in India has written a comprehensive article on open letter.[5]

Letters patent are another form of open letter in which a legal document is both mailed to a person by the government, and publicized so that all are made aware of it. Open letters can also be addressed directly to a group rather than any individual.""").use {
                    trainer.trainSpam(it)
                }
                // Raw strings keep their line breaks exactly as written, with no trimIndent, so
                // the trainer receives this multi-line passage with its newlines intact.
                StringReader(
                    """Hi babe, I don't know why I am writing this, because I really hope that this letter never gets to you, because if it does that means I am dead. It also means I never had time to show you just how much I really did love you.
You have shown me what love is and what it feels like to be loved. Every time you kissed me and our lips touched so softly, I could feel it. I got the same magical feeling as our first kiss. I could feel it when our hearts get so close they are beating as one.
You are the beat of my heart, the soul in my body; you are me, because without you I am nothing. I love you, Clara, you are my girlfriend, my fiancée and my best friend.
You are the person I know I could turn to when I needed help - you are the person I looked at when I needed to smile and you are the person I went to when I needed a hug. When I am away, it is like I have left my soul at your side.
You have shown me how to live and you have shown me how to be truly happy. I want you to know that every time I smile, you have put it there. You make me smile when others can't, you make me feel warm when I am cold.
You have shown me so much love and so much more. I want you to know how much you mean to me. You are my whole world and I love you with all my heart. You are my happiness.
Every night I spent away I had a photo of you on my headboard. Each night I would go to bed, kiss my fingers then touch your face.
I put the photo over my bed so you could look over me as I slept. Well, now it is my turn to look over you as you sleep and keep you safe in your dreams. I will always be looking over you to make sure you're safe.
Clara, I want to say something and I mean this more than I ever did before. You were the love of my life, the girl of my dreams. Just because I have passed away does not mean I am not with you. I'll always be there looking over you, keeping you safe.
So whenever you feel lonely, just close your eyes and I'll be there, right by your side.
Love always and for ever, Dan
""").use {
                    trainer.trainSpam(it)
                }

                // The run of four quotes that closes this passage keeps the final quotation mark
                // inside the text, because Kotlin ends a raw string at the last three quotes of a
                // run.
                StringReader(
                    """Several prominent academic mathematicians want to sever ties with police departments across the U.S., according to a letter submitted to Notices of the American Mathematical Society on June 15. The letter arrived weeks after widespread protests against police brutality, and has inspired over 1,500 other researchers to join the boycott.These mathematicians are urging fellow researchers to stop all work related to predictive policing software, which broadly includes any data analytics tools that use historical data to help forecast future crime, potential offenders, and victims. The technology is supposed to use probability to help police departments tailor their neighborhood coverage so it puts officers in the right place at the right time."Given the structural racism and brutality in U.S. policing, we do not believe that mathematicians should be collaborating with police departments in this manner," the authors write in the letter. "It is simply too easy to create a 'scientific' veneer for racism. Please join us in committing to not collaborating with police. It is, at this moment, the very least we can do as a community."Some of the mathematicians include Cathy O'Neil, author of the popular book Weapons of Math Destruction, which outlines the very algorithmic bias that the letter rallies against. There's also Federico Ardila, a Colombian mathematician currently teaching at San Francisco State University, who is known for his work to diversify the field of mathematics.
"This is a moment where many of us have become aware of realities that have existed for a very long time," says Jayadev Athreya, associate professor at the University of Washington's Department of Mathematics who signed the letter, told Popular Mechanics. "And many of us felt that it was very important to make a clear statement about where we, as mathematicians, stand on these issues."""").use {
                    trainer.trainSpam(it)
                }

                // Blank lines and heading-like lines inside this raw string are part of the text
                // passed to the trainer; nothing is trimmed or filtered before training.
                StringReader(
                    """The River Thames has some of the highest recorded levels of microplastics for any river in the world.

Scientists have estimated that 94,000 microplastics per second flow down the river in places.

The quantity exceeds that measured in other European rivers, such as the Danube and Rhine.

Tiny bits of plastic have been found inside the bodies of crabs living in the Thames.

And wet wipes flushed down the toilet are accumulating in large numbers on the shoreline.

Researchers at Royal Holloway, University of London, are calling for stricter regulations on the labelling and disposal of plastic products.

They warn that careless disposal of plastic gloves and masks during the coronavirus pandemic might make the problem of plastic pollution worse.

"Taken together these studies show how many different types of plastic, from microplastics in the water through to larger items of debris physically altering the foreshore, can potentially affect a wide range of organisms in the River Thames," said Prof Dave Morritt from Royal Holloway.

"The increased use of single-use plastic items, and the inappropriate disposal of such items, including masks and gloves, along with plastic-containing cleaning products, during the current Covid-19 pandemic, may well exacerbate this problem."

The scientists point out that the Thames is cleaner than it used to be with respect to some pollutants, such as trace metals.

What plastics were found in the River?
Many forms of microplastics were found in the Thames, including glitter, microbeads from cosmetics and plastic fragments from larger items.

The bulk of the microplastics came from the break-down of large plastics, with food packaging thought to be a significant source.

"Flushable" wet wipes were found in high abundance on the shoreline forming "wet wipe reefs".

Study researcher, Katherine McCoy, said, "Our study shows that stricter regulations are needed for the labelling and disposal of these products. There is great scope to further research the impacts of microplastics and indeed microfibres on Thames organisms."

Image copyrightGETTY IMAGES
Image caption
Plastic lining the shore at the Thames Estuary in Kent
Where does the plastic come from?
Fibres from washing machine outflows and potentially from sewage outfalls, plus fragments from the breakup of larger plastics, such as packaging items and bottles, which are washed into the river.

Katharine Rowley of Royal Holloway said it's unclear why there's such a high density of plastic in the River Thames, but called for people to think about the plastic they use and throw away.

"People can make much more of a difference than they might think," she said.

What is the plastic doing to wildlife in the river?
Some animals living in the river are ingesting microplastics, including two species of crab.

Crabs contained tangled plastic in their stomachs, including fibres and microplastics from sanitary pads, balloons, elastic bands and carrier bags.

Seeking the 'plastic score' of the food on our plates
Birds 'ingesting hundreds of bits of plastic a day'
Microplastics are 'littering' riverbeds.
"Upon bringing these crabs back to the labs at Natural History Museum, it was shocking to find that they were full of plastic," said study researcher, Alex McGoran.

"Tangles of plastic were particularly prevalent in the invasive Chinese mitten crab and we still don't fully understand the reason for this."

Clams near the wet wipe "reefs" contained synthetic polymers, some of which may have originated from the wet wipes and other pollutants found on the site such as sanitary items.

How do the findings compare with other rivers?
Much of the work on microplastics has been carried out in seas and oceans rather than rivers.

By comparison, the Thames has higher quantities of microplastics than levels recorded in the Rhine in Germany, the Danube in Romania, the River Po in Italy and the Chicago River in the US.

However, levels appear lower than those reported for China's Yangzte river.

Other scientists previously tested river sediments at 40 sites throughout Greater Manchester and found "microplastics everywhere".

The latest research was carried out in collaboration with the Natural History Museum and Zoological Society, London.

Dr Paul Clark of the Natural History Museum said, "What our students have shown in this collaboration is that although the Thames is certainly cleaner with regards some chemical pollutants, eg. heavy metals, the River is severely polluted with plastic. And once again our wildlife is threatened."

The research is reported in two papers in Environmental Pollution and in one paper in Science of the Total Environment.""").use {
                    trainer.trainSpam(it)
                }

                // Handled exactly like the others: a new reader per passage, closed by use before
                // the next passage starts.
                StringReader(
                    """Polar bears will be wiped out by the end of the century unless more is done to tackle climate change, a study predicts.

Scientists say some populations have already reached their survival limits as the Arctic sea ice shrinks.

The carnivores rely on the sea ice of the Arctic Ocean to hunt for seals.

As the ice breaks up, the animals are forced to roam for long distances or on to shore, where they struggle to find food and feed their cubs.

The bear has become the "poster child of climate change", said Dr Peter Molnar of the University of Toronto in Ontario, Canada.

"Polar bears are already sitting at the top of the world; if the ice goes, they have no place to go," he said.

Polar bears are listed as vulnerable to extinction by the International Union for Conservation of Nature (IUCN), with climate change a key factor in their decline.

Image copyrightPOLAR BEAR INTERNATIONAL
Image caption
Female polar bears need to store sufficient fat to feed their cubs
Studies show that declining sea ice is likely to decrease polar bear numbers, perhaps substantially. The new study, published in Nature Climate Change, puts a timeline on when that might happen.

Polar bears 'running out of food'
DNA reveals polar bear's ancient origins
Polar bears fail to adapt to lack of food in warmer Arctic
By modelling the energy use of polar bears, the researchers were able to calculate their endurance limits.

Dr Steven Amstrup, chief scientist of Polar Bears International, who was also involved in the study, told BBC News: "What we've shown is that, first, we'll lose the survival of cubs, so cubs will be born but the females won't have enough body fat to produce milk to bring them along through the ice-free season.

"Any of us know that we can only go without food for so long," he added, "that's a biological reality for all species".

Image copyrightBJ KIRSCHHOFFER
Image caption
Polar bears rely on sea ice to catch their prey
The researchers were also able to predict when these thresholds will be reached in different parts of the Arctic. This may have already happened in some areas where polar bears live, they said.

"Showing how imminent the threat is for different polar bear populations is another reminder that we must act now to head off the worst of future problems faced by us all," said Dr Amstrup.

"The trajectory we're on now is not a good one, but if society gets its act together, we have time to save polar bears. And if we do, we will benefit the rest of life on Earth, including ourselves."

Under a high greenhouse gas emissions scenario, it's likely that all but a few polar bear populations will collapse by 2100, the study found. And even if moderate emissions reduction targets are achieved, several populations will disappear.

The findings match previous projections that polar bears are likely to persist to 2100 only in a few populations very far north if climate change continues unabated.

Image copyrightPOLAR BEARS INTERNATIONAL
Sea ice is frozen seawater that floats on the ocean surface, forming and melting with the polar seasons. Some persists year after year in the Arctic, providing vital habitat for wildlife such as polar bears, seals, and walruses.

Sea ice that stays in the Arctic for longer than a year has been declining at a rate of about 13% per decade since satellite records began in the late 1970s.

Follow Helen on Twitter.""").use {
                    trainer.trainSpam(it)
                }

                // Also ends with four quotes, so the closing quotation mark belongs to the
                // passage. Non-ASCII symbols such as the pound sign pass through unchanged, since
                // StringReader supplies UTF-16 chars with no charset step.
                StringReader(
                    """The MoD has given a more-than £500m contract to Airbus UK to build and launch a new military satellite.

The spacecraft will slot into the existing constellation of secure communications platforms called Skynet, which has gone through five iterations since its inception in 1969.

Skynet-6A is due for launch in 2025.

It represents something of a gap-filler while the MoD seeks to put in place a new, long-term communications capability for British forces.

This major overhaul will affect how troops on the ground, fighters in the air, and ships at sea stay in contact with each other and their command structures.

OneWeb sale to UK-Bharti group gets court approval
Giant space chamber installed in Oxfordshire
UK industry loses out in European satellite bids
Airbus runs the current satellite communications service under a Private Finance Initiative it signed with the ministry in 2003. This PFI included the provision of four series-5 spacecraft (A, B, C and D), the first of which has now reached an age where its performance might be expected to degrade.

"The first satellite in this series, Skynet-5A, had a predicted end point to its design and fuel life and now needs replacing. It's essential therefore that we get another satellite up there to ensure continuous service," Richard Franklin, the Airbus Defence and Space UK managing director, told BBC News.

Image copyrightSTFC/RAL SPACE
Image caption
Skynet-6A will require new testing facilities just installed in Harwell, Oxfordshire
6A will match the very best modern telecommunications satellites - on which the world depends for much of its telephone, TV, and internet traffic - but will be specially prepared for military use. This means its systems will have to be "hardened" to resist any attempts to disable or take control of them, or to eavesdrop on the sensitive traffic passing through the satellite.

Weighing about 5-6 tonnes, 6A will be an all-electric spacecraft; that is, it will rely on ion thrusters to achieve and maintain its orbit after launch.

The satellite will be built at the Airbus factories in Stevenage and Portsmouth, and tested in the new, giant thermal-vacuum chamber that's just been installed at the Rutherford Appleton Laboratory in Oxfordshire.

The contract demands Airbus also organise the rocket that will put the satellite in a geostationary orbit some 36,000km above the equator.

Under the terms of its PFI, Airbus owns and operates the existing Skynet satellites, and sells a complete communications service to the MoD.

Skynet-6A, however, marks a movement away from this model. The ministry will retain ownership of the satellite. Who gets to operate it long-term in orbit is now the topic of supreme importance to the British space sector.

The Airbus PFI comes to an end in August 2022, and the MoD has initiated a competition to find the next service provider, a programme that's been dubbed the Skynet 6 Service Delivery Wrap. Four consortia are vying for this role. The four groups are led by Airbus, Babcock, BT and Serco.

These companies also have their eye on an even bigger prize - a programme of provision the ministry is calling Enduring Capability, which will take British forces' communications infrastructure into the 2040s.

This amounts to a full modernisation project that will be worth billions to UK industry.

"For UK space, this could not be more important," said Mr Franklin. "It will support literally thousands of jobs, not just in large companies like Airbus but in a huge supply chain that includes hundreds of SMEs."""").use {
                    trainer.trainSpam(it)
                }

                // Typographic apostrophes and dashes reach the trainer as written; no
                // normalisation happens before trainSpam.
                StringReader(
                    """UK households and businesses produce 1.45 million tonnes of electrical waste each year, research shows.

The e-waste research organisation Material Focus calculates that at least 500,000 tonnes of the waste were thrown away, stolen or hoarded.

Its latest study suggests un-recycled household electricals cost the UK over £370m a year in lost materials like gold, copper, aluminium and steel.

This is important because mining the metals leads to pollution.

It also harms wildlife and fuels climate change.

Material Focus has a postcode locator for people to find their nearest e-waste recycling point for items such as toasters and old cables.

Can we fix our way out of the e-waste problem?
What about my photos?
The report says many people hang on to old laptops and phones because they hold photos or sensitive data.

It suggests one answer is to ask mobile phone shops to transfer data and return old phones to factory settings in front of you.

Reputable repair shops could also wipe data for you – at a price. Some charity shops will also take e-waste such as phones.

There will be another option from January, when a new rule means you’ll be able to hand back to any major shop an aged kettle, say, or toaster when you buy a new one. Some stores offer this already.

The increase in electrical waste has been relentless as the population has grown and new consumer electronics reach the market.

Many of the new purchases are not replacements for existing kit, but innovative consumer goods that weren’t available previously, such as smart speakers""").use {
                    trainer.trainSpam(it)
                }

                StringReader(
                    """The UK government is "playing catch-up" when it comes to tackling Russian interference in elections, says the Intelligence and Security Committee.

The ISC's long-awaited report said Russian influence in the UK was "the new normal" and called for "immediate action" to help tackle the threat.

But the committee said the government "actively avoided" looking for interference during the EU referendum.

It also said there was "no reason" for the report's publication to be delayed.

Downing Street was accused of holding back the committee's report ahead of December's UK election - which it has denied.

But speaking at a press conference to launch the report, one of the ISC's committee members, Kevan Jones, criticised the prime minister for not signing it off sooner, saying there was "no reason for delay".

The ISC's inquiry covers a number of topics, including disinformation campaigns, cyber tactics and Russian expatriates in the UK - saying the UK was a "top target" for the state.

But much of the "highly sensitive" detail will not be published due to fears Russia could use the evidence to threaten the UK.

LIVE: Russia threat report published
Russians sought to meddle in UK election – Raab
The mystery of the Russia report
The report said the UK was "clearly a target" for disinformation campaigns around its elections, but the issue was described as a "hot potato" - with no one organisation taking a lead to tackle it.

ISC committee member Stewart Hosie said no-one in Government wanted to touch the issue of Russian interference with a "10-foot pole" and no-one knew if Russia had tried to interfere with the 2016 EU referendum "because they did not want to know".

Mr Hosie told reporters: "There has been no assessment of Russian interference in the EU referendum and this goes back to nobody wanting to touch the issue with a 10-foot pole.

"This is in stark contrast to the US response to reported interference in the 2016 presidential election.

"There should have been an assessment of Russian interference in the EU referendum and there must now be one, and the public must be told the results of that assessment."

The report also said there had been "credible open source commentary" suggesting Russian tried to influence the Scottish independence referendum in 2014.

Committee member Mr Jones said the government had "let us down" by not looking into these accounts.

Analysis by Gordon Corera, BBC Security Correspondent
This report may not be what some expected, but it is still damning.

Many expected the committee to have answered the question of whether there was interference in political events like Brexit.

Instead, it says the problem was the government and the spy agencies have failed to have even look at this question.

British intelligence has, at least in recent years, been reluctant to get involved in anything that looks "political" and treated the issue of trying to protect democracy like a "hot potato".

But ultimately it's the government that the committee blames.

More broadly, there are serious questions about the failure of the UK to confront the spread of Russian money and influence over a long period.

And there is an urgent call for new legislation to deal with an ongoing challenge.""").use {
                    trainer.trainSpam(it)
                }

                StringReader(
                    """ith its eclectic mix of viral dance crazes and lip-sync comedy sketches, TikTok has become a phenomenon among young people.

But with strong links to China, it's the latest company to come under attack as tensions between President Xi's China and President Trump's US rise.

The US and Australia are considering banning the app and India has already taken it off app stores.

What is TikTok?
TikTok is a free app like a short-form version of YouTube. Users can post videos up to one minute long and choose from a huge database of songs and filters.

Comedy clips and movie quotes are also on offer for users to lip-sync to.


Media captionWATCH: Will TikTok be banned?
Once a user gets more than 1,000 followers, they can also broadcast live to their fans and accept digital gifts which can be exchanged for money.

The app displays both videos by people a user follows and, more prominently, content that the app chooses based on what they have watched before.

Private messaging is also available between users.

How big is it?
Since early 2019 the app has regularly appeared near the top of download charts.

The pandemic lockdowns have also been credited with sparking a surge in interest, propelling Tiktok and its sister app Douyin - which is available in mainland China - to an estimated two billion downloads worldwide, with about 800 million active users.

Top 10 countries for TikTok downloads
Millions of downloads

Estimates based on downloads from Apple Store and Google Play and for Douyin in China
Source: SensorTower
The app has been downloaded by far the most often in India, but Delhi's ban means China is currently its top market, followed by the United States.

What are TikTok's China links?
TikTok started life as three different apps.

Image copyrightGETTY IMAGES
Image caption
ByteDance's founder Zhang Yiming is China's tenth richest person, according to the Forbes Rich List
The first was a US app called Musical.ly, which launched in 2014. In 2016, Chinese tech giant Bytedance launched a similar service in China called Douyin.

ByteDance expanded globally under a different name - TikTok.

In 2018 Bytedance purchased Musical.ly and folded it into its TikTok operation.

Image copyrightBYTEDANCE
Image caption
Toutiao is one of China's most popular ways to get online news
ByteDance has attempted to distance its app from its Chinese ownership, appointing former senior Disney executive Kevin Mayer as chief executive of TikTok.

How much data does TikTok collect?
TikTok collects a huge amount of data on its users including:

what videos are watched and commented upon
location data
phone model and operating system used
the keystroke rhythms people exhibit when they type.
Some of the app's data collection has raised eyebrows, including the recent revelation that it was regularly reading the copy-and-paste clipboards of users.

But this was also found to be the case for dozens of other apps including Reddit, LinkedIn, the New York Times and the BBC News app, and it does not appear that anything nefarious was going on.

Much of TikTok's general collection is comparable to other data-hungry social networks such as Facebook. However, the UK's Information Commissioner's Office - a privacy watchdog - is currently investigating the app.

Could China use TikTok to spy on people?
US Secretary of State Mike Pompeo has alleged that TikTok users are at risk of their data ending up "in the hands of the Chinese Communist Party".

TikTok has repeatedly insisted that data is collected and stored outside China.

TikTok: We are not 'under the thumb' of China
TikTok fined for mishandling child data in South Korea
TikTok algorithm promoted anti-Semitic death camp meme
"The suggestion that we are in any way under the thumb of the Chinese government is completely and utterly false," Theo Bertram, TikTok's head of public policy for Europe, the Middle East and Africa, told the BBC.

Image copyrightGETTY IMAGES
However, like with Huawei, the arguments against TikTok seem to be based around the theoretical possibility of the Chinese government compelling ByteDance under local laws to hand over data on foreign users.

The 2017 National Security Law in China compels any organisation or citizen to "support, assist and co-operate with the state intelligence work" in accordance with the law.

Mr Bertram said that if TikTok was approached by the Chinese government, "we would definitely say no to any request for data".

But ByteDance will be mindful about the consequences of displeasing the Communist Party.

The company's own hugely popular news app called Toutiao was taken offline for 24 hours in 2017, according to the South China Morning Post, after the Beijing Internet Information Office said it had been spreading "pornographic and vulgar content".

Refusing a direct order from the country's spymasters could also have consequences for the wider company and its leadership.

Could TikTok be used for Chinese propaganda?
Another concern is censorship.

China has one of the most restricted internet spaces in the world, with its infamous Great Firewall blocking parts of the web for its citizens.

Last year, the Guardian reported that TikTok's staff and automated systems had enforced moderation rules that censored material deemed to be politically sensitive. Footage of Tiananmen Square protests and Tibetan independence demands were among the material said to have be banned or restricted.

Further reporting from the Washington Post, which talked to six former TikTok employees, said moderators in China had the final say on whether flagged videos were approved.

ByteDance said the guidelines referred to had since been phased out.

But some argue that its moderation culture may still be biased in favour of the Chinese state.""").use {
                    trainer.trainSpam(it)
                }

                // Passage length is not capped here; the trainer reads the whole text through the
                // Reader interface.
                StringReader(
                    """(CNN)Donald Trump's sudden rediscovery of the pandemic, his endorsement of masks and the return of his notorious briefings suggest a belated realization that public scorn over his denial-plagued leadership could end his presidency.

Trump suggested Monday that "many people say" that wearing a mask to prevent the spread of the disease is patriotic, in a tweet using ambiguous language that hinted at his discomfort over the reversal. The grudging move followed weeks of the President politicizing and undermining government advice on face coverings. Once he shared a tweet mocking his Democratic rival Joe Biden for wearing one.
Trump also promised he'd return to front briefings on the government's response to the crisis on television as early as Tuesday, after weeks of trying to distract from fast climbing infection rates and attacking the science-based advice of government officials. No members of the White House's coronavirus task force -- including Drs. Anthony Fauci and Deborah Birx -- are currently expected to join Trump's Tuesday briefing, a person familiar with the plan told CNN, but cautioned that could change.
Five months into the worst domestic crisis since World War II, and after his disastrous call to open up states that had not yet purged the disease sparked a surge of infections, the President may finally be understanding that his performance during the pandemic will be decisive in November's election. But his recent comments and the actions of his government also indicate a mostly cosmetic public relations attempt to convince the public he's in charge rather than a complete rethink of strategy as the virus rages out of control.
Briefings will offer Trump a return to the television screens that he craves and likely not coincidentally will resume after he told supporters at the weekend that the worsening pandemic will keep him off the campaign trail for now.
His reversal on masks could be positive if it convinces conservatives who see covering up as an infringement of their freedoms to take a step that could slow the spread. But his delay in acting may have irrevocably damaged public trust in government health recommendations and contributed to the wildfire spread of the disease, especially in western and southern states.
The President is hardly leading here -- he's following the example of many Republican governors who broke with him on masks as the virus pulverized their states. There's also no guarantee that Trump's higher profile on the disease will reverse his political slide since the last round of the Trump Covid show ended after his testy, meandering appearances degenerated into open musing of whether ingesting disinfectant could cure the virus — making him look absurdly ill-suited to handle the situation.
Several sources told CNN on Monday that aides, after seeing Trump's polling slide ahead of November's election, have spent considerable energy trying to convince him he needs to show leadership on the accelerating pandemic and to get ahead of the story.
Trump's new briefings will be watched for signs that he is committed to leveling with the American people about the true nature of the challenge and that he's learned from and acknowledged his mistakes and offers true leadership.
But he made clear Monday that his greatest concern was not rampant figures on new infections or a death toll of more than 140,000 Americans.
When he unveiled the comeback of his briefings in the Oval Office alongside Republican congressional leaders, it was as though it was Sweeps week when TV networks preview new seasons of their top shows.
"We had very successful briefings. I was doing them, and we had a lot of people watching, record numbers watching. And in the history of cable television, television, there's never been anything like it," Trump said.
The President implied that he would yet again paint a misleadingly positive vision of the pandemic, over-hyping good news on issues like treatments and vaccine developments rather than the discouraging reality of the situation. And as before, it seems likely that he will lay blame with others.
"I will be discussing, as I call it, the China virus, the China plague," Trump said Monday.
Trump sees another chance to dominate the screen
The President's decision to again make himself the face of the pandemic appears to represent a characteristic gut call that no one can present his case better than he can.
If the President can limit skepticism about his handling of the virus in suburban areas that he is currently targeting with a searing law-and-order message, it's possible he could begin to improve his political fortunes. His reversal on masks comes amid increasing signs of frustration among Washington Republicans as Election Day approaches.
It follows a torrent of polling suggesting that Trump is at risk of a thumping loss to former Vice President Joe Biden in November's election and that the public is despairing of his management of the virus as it marches across states like Texas, Florida and Arizona. In a Washington Post/ABC News poll at the weekend, Trump trailed the Democrat presumptive nominee by 20 points when voters were asked who would better handle the pandemic.
Biden sought to capitalize on his advantage on Monday.
"He just seems to have given up. He's raised the white flag," Biden told a virtual fundraiser on Monday. "Just ignoring the pandemic won't make it go away even though he thinks it."
Trump sticks to same old falsehoods
There is little evidence of that the administration has actually decided to change the way it is fighting the pandemic.
In a contentious interview on Fox News Sunday, Trump repeated the untruth that the only reason the US is experiencing more cases is because it increased testing. The administration has clashed with Republican senators who want to fund a new testing and tracing scheme that could slow the spread of the virus.
Trump's return to briefings also comes a week after White House officials sought to destroy the reputation of the government's top infectious disease specialist, Fauci, who unlike the President has been telling the truth that new outbreaks are not embers but a raging nationwide inferno.
Fauci, however, appeared with Vice President Mike Pence on a coronavirus task force call with state governors and asked them to take recommended mitigation efforts to halt the spread of the disease.
Suspicions that Trump will simply use a new round briefings to perpetuate his lies and false narratives on the pandemic are bolstered by his fresh claims that the United States leads the world in terms of mortality rates. In reality, the US one of the highest death rates from the coronavirus. It does better than the United Kingdom, Spain and Sweden but fares worse than several badly hit countries like Brazil, Mexico and Russia, according to Johns Hopkins University data.
Perhaps the President will finally absorb such data and take a more serious approach. But the experience of his term so far suggests that he will vastly overstate optimistic data points -- he repeatedly predicted light at the end of the tunnel in his previous round of briefings, for instance. He also used the spotlight to promote what he billed as game changer treatments like hydroxychloroquine, which turned out to be ineffective against the virus.
School push is a symbol of Trump's true approach
Trump's demand for a full time opening of all schools in the coming weeks also shows how he tends to put his own political interests ahead of scientific assessments and a perception of what might be in the national interests.
It is in many ways a repeat of his calamitous call for states to crank up their economies before the science supported the return of bars, restaurants and shopping, especially with many people following the President's example and spurning the use of face coverings to avoid the spread of infection.
Despite Trump's adamant calls for kids to go back to class, the administration has done none preparatory work that might convince parents and teachers that it is safe to do so even as the virus infects tens of thousands of people every day.
The consequences of no return to classes are grave, especially for poorer children whose only source of stability and nutrition often comes at school. Abuse at home is often first spotted by teachers. And online learning programs are in many school districts a poor substitute for school.
Sources have told CNN that the President believes that he can play on frustration with continued school closures among suburban voters so far spurning his reelection campaign.
Trump's failings were epitomized by his comment in the Fox News Sunday interview when he insisted that Fauci was an "alarmist" and that he would "eventually" be proven right about the disease even as states break infection records and the death rate rises again.""").use {
                    trainer.trainSpam(it)
                }

                // Repeated lines inside the passage are submitted as they stand, so their words
                // are trained twice within each pass.
                StringReader(
                    """St. Louis' top prosecutor faced intense criticism on Monday – including from the state's governor and attorney general – after bringing felony charges against the homeowners seen in cellphone video brandishing guns when protesters appeared outside their home in a gated community back in June.

Missouri Attorney General Eric Schmitt told "Fox News @ Night" Monday that he is seeking to have the charges against Mark and Patricia McCloskey dismissed, calling it "a political prosecution."

St. Louis Circuit Attorney Kim Gardner, the city’s top prosecutor, said the McCloskeys – both personal injury attorneys in their 60s – will be charged with felony unlawful use of a weapon following the June 28 incident.

"It is illegal to wave weapons in a threatening manner -- that is unlawful in the city of St. Louis," Gardner said in a statement.

Missouri Gov. Mike Parson, a Republican, said last week he would consider pardoning the couple should they be criminally charged.

"Kim Gardner’s action toward the McCloskeys is outrageous," he wrote on Twitter Monday. "Even worse, the Circuit Attorney’s office has admitted there is a backlog of cases and dozens of homicides that haven’t been prosecuted, yet she has accelerated this case forward."

Schmitt argued that the right to self-defense is "deeply rooted" in the Constitution and said the state has an expansive "castle doctrine," which "gives broad authority to individuals to protect their lives, the lives of their family members, their homes, and their property."

"At a time when there's calls to defund the police, at a time with skyrocketing violent crime rates – including here in Missouri and in St. Louis – we've got a prosecutor now targeting individuals for exercising their fundamental rights under the Second Amendment," Schmitt said.

MISSOURI AG MOVES TO DISMISS CHARGES AGAINST COUPLE WHO POINTED GUNS AT CROWD


The McCloskeys have said they were defending themselves, with tensions high in St. Louis amid nationwide police protests sparked by the police-involved death of George Floyd. They said that the crowd of demonstrators broke an iron gate marked with "No Trespassing" and "Private Street" signs and that some violently threatened them.

Armed homeowners standing in front of their house along Portland Place confront protesters as they march to Mayor Lyda Krewson's house on Sunday, June 28, 2020, in the Central West End in St. Louis. (Laurie Skrivan/St. Louis Post-Dispatch/Tribune News Service via Getty Images)
Armed homeowners standing in front of their house along Portland Place confront protesters as they march to Mayor Lyda Krewson's house on Sunday, June 28, 2020, in the Central West End in St. Louis. (Laurie Skrivan/St. Louis Post-Dispatch/Tribune News Service via Getty Images)
The husband and wife have insisted they were protecting their home. St. Louis police seized the rifle from the home pursuant to a search warrant. No shots were fired but the incident quickly went viral and fueled the debate over rights property owners have when confronted with perceived threats.

ST. LOUIS' TOP PROSECUTOR SAYS SHE'S CHARGING COUPLE WHO FLASHED GUNS AT CROWD MARCHING TO MAYOR'S HOME

Schmitt on Monday noted how the incident was on a private street and said you have a right to "defend your castle" under Missouri law.

"This is a politically motivated prosecution by a prosecutor who's not interested in prosecuting violent crimes," he added.

CLICK HERE FOR THE FOX NEWS APP

Schmitt added that he is seeking to have the case dismissed "not just for the McCloskeys, but for every Missourian whose rights are threatened by a rogue prosecutor who seeks to punish people for exercising their fundamental right to self-defense."

Fox News' Bradford Betz and Louis Casiano contributed to this report""").use {
                    trainer.trainSpam(it)
                }

                // A dollar sign followed by a digit does not start a Kotlin string template, so
                // the dollar amount in this raw string stays literal. Raw strings have no escape
                // for $, so a $ before a letter would be read as a template.
                StringReader(
                    """BRUSSELS/AMSTERDAM (Reuters) - Hungary, Poland and the Netherlands all claimed victory on Tuesday after a European Union summit left open how to tie a new coronavirus recovery fund to democratic values, raising doubts about whether compliance would be possible or meaningful.

Netherlands' Prime Minister Mark Rutte (L), European Council President Charles Michel and Germany' Chancellor Angela Merkel attend a last roundtable discussion following a four-day European summit at the European Council in Brussels, Belgium, July 21, 2020. Stephanie Lecocq/Pool via REUTERS
EU leaders negotiated a 750 billion euro ($859.05 billion) post-pandemic fund and 1.1 trillion euro budget after almost five days of talks in Brussels, but conditions for payouts on rule-of-law were not detailed in the final statement.

EU leaders agreed to “a regime of conditionality to protect the budget”, leaving it up to the European Commission, the EU executive, to propose measures. However, all 27 EU states would have to agree to a new mechanism.

EU rules already allow for ways to sanction democratic breaches, but they are hard to implement and many EU leaders want something more direct, concerned by the increasing authoritarianism of Hungarian Prime Minister Viktor Orban.

ADVERTISEMENT


The vague language paled in comparison to earlier promises of tough conditions. The EU prides itself on media freedom and human rights. The European Commission, lawmakers, experts and activists say freedoms are under threat in Poland and Hungary.

“The core of what was proposed in the drafts is still there, and that’s crucial,” Dutch Prime Minister Mark Rutte said of the final summit communique.

German Chancellor Angela Merkel also said that: “In our conclusions we are committed to accept and protect ... the principles of respect for the rule of law.”

But Orban told reporters he had “thwarted and repelled” efforts to tie disbursement of funds to democratic values. Polish Prime Minister Mateusz Morawiecki hailed the “whole architecture of supervision” as a success.

ADVERTISEMENT


Daniel Hegedus at the German Marshall Fund think-tank said the situation was more nuanced.

The summit “did not agree on a specific rule of law conditionality mechanism ... but Morawiecki and Orban’s claim that they ward of the introduction of conditionality in the new budget is not in accordance with the facts,” Hegedus told Reuters.""").use {
                    trainer.trainSpam(it)
                }
            }
        } catch (e: IOException) {
            // Printed only; the caller sees no failure, and the trainer keeps whatever passages it
            // received before the exception.
            e.printStackTrace()
        }
    }

    /**
     * Trains every row whose spam_status is 8 as spam, building each message text with
     * readMessage. The cursor must be non-null, since !! throws otherwise, and must have a
     * spam_status column. In reloadFilters it shares the cursor with countSpamRows and
     * trainHamMessages and leaves it open for that caller to close.
     */
    private fun trainSpamMessages(cursor: Cursor?) {
        // Rewinds to before the first row so the walk covers every row, even though countSpamRows
        // and trainHamMessages have already moved this cursor to its end.
        cursor!!.moveToPosition(-1)
        // moveToNext returns false once past the last row, ending the loop; an empty cursor trains
        // nothing.
        while(cursor.moveToNext()) {
                // messages with status 8 are trained as spam
                if(cursor.getInt(cursor.getColumnIndex("spam_status")) == 8) {
                    // readMessage throws when replyTo is null. That exception is not caught in
                    // this method, so it ends the whole reload at the reloadFilters catch.
                    val message = readMessage(cursor)
                    val r = StringReader(message)
                    // Per-row try: an IOException from one message is printed and the loop moves
                    // on to the next row. In trainBakedSpam, by contrast, one failure stops all
                    // later training.
                    try {
                        trainer.trainSpam(r)
                    } catch (e: IOException) {
                        // Printed only; the failed message is simply absent from training.
                        e.printStackTrace()
                    }

                    // Closed in a separate try, reached even after a training failure because the
                    // first try swallows its exception.
                    try {
                        r.close()
                    } catch (e: IOException) {
                        // Printed only; the loop continues with the next row either way.
                        e.printStackTrace()
                    }
                }
            }
    }

    /**
     * Counterpart of trainSpamMessages for rows with spam_status 4, which are passed to trainHam.
     * reloadFilters calls it first, so ham rows are trained before spam rows. Both helpers rewind,
     * so the call order does not change which rows each one sees.
     */
    private fun trainHamMessages(cursor: Cursor?) {
        // Needed because countSpamRows has just walked this same cursor to its end.
        cursor!!.moveToPosition(-1)
        while(cursor.moveToNext()) {
            // messages with status 4 are trained as ham
            if(cursor.getInt(cursor.getColumnIndex("spam_status")) == 4) {
                val message = readMessage(cursor)
                val r = StringReader(message)
                // Per-row handling: a failed ham message is printed and skipped, and the loop
                // carries on.
                try {
                    trainer.trainHam(r)
                } catch (e: IOException) {
                    e.printStackTrace()
                }

                try {
                    // The reader is closed even when trainHam threw, since the exception above was
                    // swallowed.
                    r.close()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * Rebuilds a plain-text message from the cursor's current row. The sender comes from replyTo,
     * the subject from data4 and the body from accessoryBody; the last two are decrypted with
     * HexAesCipher under the NOTIFICATION seed. Subject and body fall back to empty strings on any
     * decryption failure, including a null column. A null replyTo throws NullPointerException at
     * the final !! and propagates to the caller.
     */
    private fun readMessage(cursor: Cursor?) : String {
        // Read as stored, without decryption; the caller must have positioned the cursor on a row
        // first.
        val from = cursor!!.getString(cursor.getColumnIndex("replyTo"))

        // Starts empty so a failed decryption still produces a Subject header with nothing after
        // it, instead of aborting the message.
        var subject = ""
        val subjectEnc = cursor.getString(cursor.getColumnIndex("data4"))
        try {
            // A null data4 value makes subjectEnc!! throw inside this try, so it is caught like a
            // decryption error and the subject stays empty.
            subject = HexAesCipher.decrypt(context, CipherSeeds.NOTIFICATION, subjectEnc!!)
        } catch (e: Exception) {
            // Printed only; training goes on with the empty subject.
            e.printStackTrace()
        }

        // Same fallback as the subject: empty unless decryption succeeds.
        var body = ""
        val bodyEnc = cursor.getString(cursor.getColumnIndex("accessoryBody"))
        try {
            // A null accessoryBody likewise throws inside the try and leaves body empty.
            body = HexAesCipher.decrypt(context, CipherSeeds.NOTIFICATION, bodyEnc!!)
        } catch (e: Exception) {
            // Printed only; the message is still built and trained with an empty body.
            e.printStackTrace()
        }

        // Example: a sender of "sender", a subject that fails to decrypt and a body of "hello"
        // give a From line with sender, an empty Subject line, one blank line, then hello.
        return buildMessage(from!!, subject, body)
    }

    /**
     * Lays out an email-like text: a From header, a Subject header, one blank line, then the body,
     * joined with newline characters. Every training message gets these two header lines, so the
     * words From and Subject appear in each ham and spam example.
     */
    private fun buildMessage(from: String, subject: String, body: String) : String {
        return "From: $from\nSubject: $subject\n\n$body"
    }

    /**
     * Keyword matcher separate from the trainer. Four comma-separated lists are each compiled into
     * an Aho-Corasick trie by ensureTries, and score counts matches in a fixed order to return a
     * category code. It is an inner class so score can read the sensitivity preference through the
     * outer context. The tries are null until ensureTries runs and score dereferences them with
     * !!, so ensureTries must be called first; reloadFilters does this right after construction.
     */
    private inner class KeywordClassifier {

        /**
         * Scam and marketing phrases. buildTrie splits on every comma and does not trim, so a
         * space next to a comma becomes part of that keyword. "$19.95" and "$9.95" stay literal
         * because $ before a digit starts no template. The backslash before the dollar sign near
         * the end is needed because a letter follows it. Matches here give score code 10.
         */
        private val scamPhrasesText =
            "This isn’t a scam,Earn per week,Mail in order form,Easy terms,Reverses aging,Eliminate bad credit" +
                    ",Risk free,Hidden assets,Eliminate debt,Make money,100% free,100% Satisfied,Email marketing" +
                    ",Marketing solutions,Expect to earn,50% off,Explode your business,Accept credit cards,Extra" +
                    " income,F r e e,Meet singles,Fantastic deals,Fast cashSatisfaction guaranteed,Act Now,Fast" +
                    " delivery,Act Now!,Financial freedom,Save big money,Don’t hesitate!,Financially independent," +
                    "Save up to,Score with babes,Additional income,For instant access,Addresses on CD,For just " +
                    "$19.95,For just $9.95,Section 301,All natural products,Money back guarantee,See for yourself" +
                    ",All new,Sent in compliance,Month trial offer,Serious cash,More Internet Traffic,Serious " +
                    "offers only,Apply now,Free access,Apply Online,Free cell phone,Mortgage rates,Shopping spree" +
                    ",As seen on,Free consultation,Multi level marketing,Sign up free today,Auto email removal,Free" +
                    " consultation,Multi-level marketing,Social security number,Free DVD,Name brand,Avoid bankruptcy" +
                    ",Free gift,Special promotion,Free grant money,New customers only,Stainless steel,Be amazed,Free" +
                    " hosting,New domain extensions,Be your own boss,Free info,Being a member,Free installation,No " +
                    "age restrictions,Free Instant,Best price guarantee,Free investment,No claim forms,Stop snoring," +
                    "Free membership,No credit check,Everything is on sale,Bill 1618,Free money,Subject to cash," +
                    "Billing address,Free offer,Subject to credit,Free preview,No fees,Free priority mail,No gimmick" +
                    ",Free quote,No hidden feesno hidden chargesSupplies are limitedBrand new phone,No inventory,Take" +
                    " action now,Free trial,no hidden charges,Free website,No medical exams,Buy direct,No middleman" +
                    ",Buying judgements,No obligation,This is not an ad,Full refund,No purchase necessary,Terms and " +
                    "conditions,Cable converter,No questions asked,The best rates,Get it now,No selling,The following" +
                    " form,Online Pharmacy,Call free,Get out of debt,No strings attached,They keep your money – no refund" +
                    ",Call now,Get paid,No-obligation,They’re just giving it away,They are just giving it away,Calling " +
                    "creditors,Get started now,This isn’t junk,Cancel at any time,Gift certificate,Notspam,This isn’t " +
                    "spam,Cannot be combined with any other offer,Give it away,This offer won’t last,Can’t live without" +
                    ",Cards accepted,Time limited,Cash bonus,Undisclosed recipient,Cashcashcash,Have you been turned " +
                    "down?,Offer expires,University diplomas,Once in lifetime,One hundred percent free,Unsecured credit" +
                    ",Cell phone cancer,One hundred percent guaranteed,Unsecured credit,Unsecured debt,Cents on the dollar" +
                    ",Hidden assets,One time offer,Certified quality,Hidden charges,One time mailing," +
                    "Online biz opportunity,Unsubscribe,Online degree,Home employment,Online marketing,Check or money order" +
                    ",Homebased business,Online pharmacy,Cheap vacations,Human growth hormone,Vacation offers,not selling anything," +
                    " If only it were that easy, Important information regarding,completely legal, In accordance with all applicable laws" +
                    ",Clearance sale,Everything must go,Opt in,Income from home,Visit our website,Click below,Increase sales,Order now" +
                    ",Increase traffic,Order shipped by,Warranty guarantee,Click to remove,Increase your sales,Order status," +
                    "We hate spam,Incredible deal,Order today,We honor all,We honour all,Collect child support,Info you requested" +
                    ",Orders shipped by,Web traffic,Information you requested,Outstanding values,Weekend getaway,Compare rates," +
                    "Weight loss,Compete for your business,Pennies a day,What are you waiting for?,Confidentially on all orders," +
                    "Internet market,While supplies last,While you sleep,Consolidate debt and credit,Who really wins?,Consolidate" +
                    " your debt,Investment decision,Why pay more?,Copy accurately,Copy DVDs,Potential earnings,Will not believe your eyes" +
                    ",Join millions,Pre-approved,Join millions of Americans,Credit bureaus,Print form signature,Credit card offers," +
                    "Print out and fax,Cures baldness,Priority mail,Work at home,Life Insurance,Work from home,limited time" +
                    ",You are a winner!,Dig up dirt on friends,Limited time offer,Produced and sent out,You have been selected," +
                    "Direct email,Limited time only,You’re a Winner!,Direct marketing,Your income,Long distance phone offer," +
                    "Pure Profits,You’re a Winner!,Do it today,Don’t delete,Lose weight,Don’t hesitate,Lower interest rate" +
                    ",Double your,Lower interest rates,Refinance home,,Double your income,Lower monthly payment,Refinanced home," +
                    "Drastically reduced,Lower your mortgage rate,Removal instructions,Lowest insurance rates,Earn $,Lowest Price," +
                    "Removes wrinkles,Earn extra cash,Luxury car,Reserves the rightyou are a winner,For instant access,Accept credit cards," +
                    "Claims you registered with Some Kind of Partner,For just \$Act now!,Don’t hesitate!,Click below,Additional income," +
                    "Click here link,Free cell phone,Addresses on CD" +
                    ",Click to remove,Free consultation,Click to remove mailto,Free DVD,Compare rates,Free grant money,Apply Online,Compete for your business," +
                    "Free hosting,As seen on,Confidentially on all orders,Free installation,Auto email removal,Avoid bankruptcy,Consolidate debt and credit," +
                    "Free leads,Be amazed,Copy accurately,Be your own boss,Copy DVDs,Free money,Being a member,Credit bureaus,Free offer,Credit card offers," +
                    "Free preview,Bill 1618,Cures baldness,Free priority mail,Free quote,Free sample,Brand new pager,Free trial,Bulk email,Free website,Buy direct," +
                    "Dig up dirt on friends,Full refund,Buying judgments,Direct email,Get It Now,Cable converter,Direct marketing,Get paid,Discusses search engine" +
                    " listings,Get started now,Call now,Do it today,Calling creditors,Don’t delete,Great offer,Drastically reduced,Cancel at any time,Earn per week," +
                    "Have you been turned down?,Cannot be combined with any other offer,Easy terms,Hidden assets,Cash bonus,Eliminate bad credit,Home employment," +
                    "Cashcashcash,Email harvest,Human growth hormone,Casino,Email marketing,If only it were that easy,Cell phone cancer scam,Expect to earn," +
                    "In accordance with laws,Cents on the dollar,Fantastic deal,Increase sales,Check or money order,Increase traffic,Not selling anything" +
                    "," +
                    "Financial freedom,Find out anything,Investment decision,Join millions of Americans,No questions asked,Reverses aging,Laser printer" +
                    ",Risk free,Limited time only,No strings attached,Round the world,Long distance phone offer,S 1618,Lose weight spam,Lower interest rates" +
                    ",Offer expires,Satisfaction guaranteed,Lower monthly payment,Offers coupon,Lowest price guaranteed,Offers extra cash,Save big money," +
                    "Luxury car,Save up to,Mail in order form,Score with babes,Marketing solutions,One hundred percent free,Section 301,Mass email," +
                    "One hundred percent guaranteed,See for yourself,Meet singles,One time mailing,Sent in compliance,Online biz opportunity,Online pharmacy" +
                    ",Serious offers only,Money back guarantee,Sign up free today,Money making,Opt in,Month trial offer,Order now,Special promotion," +
                    "More Internet traffic,Order status,Stainless steel,Mortgage rates,Orders shipped by priority mail,Multi level marketing,Outstanding values" +
                    ",Pennies a day,New customers only,People just leave money laying around,Stop snoring,New domain extensions,Potential earnings," +
                    "No age restrictions,Print form signature,Subject to credit,Print out and fax,Supplies are limited,No claim forms,Produced and sent out," +
                    "Take action now,No credit check,No experience necessary,Terms and conditions,Refinance home,The best rates,No gimmick,No inventory," +
                    "Remove in quotes,They keep your money — no refund!,They’re just giving it away,No medical exams,Removes wrinkles,This isn’t junk," +
                    "No middleman,Reply remove subject,This isn’t spam,Requires initial investment,University diplomas,No purchase necessary,Reserves the right," +
                    "Unsecured credit/debt,We honor all,Will not believe your eyes,What are you waiting for?,Vacation offers,While supplies last," +
                    "Work at home,While you sleep,You have been selected,Who really wins?,We hate spam,Why pay more?," +
                    "Refinance your home,Refinance your car,Refinance your house,Sell your house,We buy houses,Protect yourself" +
                    ",Refinancing a mortgage,Home equity loans" +
                    ",Lines of credit,Cash-Out Refinance,We pay cash,Corona insurance,COVID-19 insurance," +
                    "car insurance,home insurance,house insurance,Do you have enough insurance?,Are you insured," +
                    "Are you under insured,Lose your home,Fire damaage,Collection agency,held liable,Lose your job,Does your family have enough," +
                    "Your loved ones,Enough life insurance,Who will cover the cost,Your funeral,Baldness,Hairloss treatment,Hairloss Products," +
                    "Erectile Dysfunction,adult plesure,lonely women,\u0117rections,sexpartner,for all occasions,find your match,Super Dis\u0109ount," +
                    "beautiful single women,Bost your immunity,Guaanteed to be accepted,Obtaining credit,Free shipping,Coupon Code,your bonus coupon," +
                    "your trusted source,Apple ID Locked" +
                    ",Ambai University,American International University of Management and TechnologyAmerican University of Asturias," +
                    "Auberdeen University,Cambridge International University,Canyon College,Columbia Pacific University,Communion of Saints Seminary," +
                    "Concordia College and University,Crown College,Dublin Metropolitan University,Earthnet Institute,European University of Ireland," +
                    "Firelake University,Foundation University,Frederick Taylor International University,Glencullen University,Glenford University," +
                    "Online pharmacy,Get out of debt,Sexual enhancement,Online degree or diploma,Low mortgage rates,Low insurance rates," +
                    "Work from home/be your own boss,Hot XXX action and porn,As seen on Oprah"

        /**
         * Adult-content keywords, split and lowercased by buildTrie in the same way as the other
         * lists; matches here count toward score code 11.
         */
        private val adultKeywordsText =
                "Verified Amamteurs,Pussy licking,Cunt licking,Solo male,Gay males,Lesbians,Lesbos,DykesGangang,Group sex,FFM,MMF,Double penetration" +
                ",Multiple cocks,Bisexual Hardcore Rough Sex,Bondage Domination Submission S&M whips chains floggers,Threesome,Big dicks,Big cocks,Mature sex" +
                ",Old young,Old/young,Granny sex,Granny porn,Old woman fucking,Anal SexAss sex,Booty sex,Ebony Sex,Black sex,Cartoon sex,Big tits,Big boobs," +
                "Great tits,Huge tits,Small tits,Flat chested,Shapely tits,Tranny,Transexual,Shemale,Ladyboy,Dominatrix,Mistress,Domme,Kinky sex,BBW,Big womenverified couples" +
                ",Tattooed women,cosplay,Red headsfemboy,sissy boy,cum inside,small dick,bareback,twink,daddy sex," +
                "Straight guys,Bisexual Guys,Gay Guys,fingering,Popular wth women,scissoring,lesbians scissoring,lesbian 69,Bisexual male" +
                ",Double penetration,Thereesome,Foursome,Fivesome,Sixsome,Gangbangs,Gangbanging,Gangbanged,British cougar" +
                ",eating pussy,deepthroat,cum mouth,amateur milf,lesbian tribbing,anime sex,massage sex,big ass ebony,big ass black," +
                "POV,lesbian strapon,German femdom,asmr,bdsm,dildo,butt plug,ball gag,Foot fetish"

        private val drugKeywordsText = "viagra,Dap\u1f40xetine,\u0117rections,sexpartner,C\u0131alis,D\u1f00poxetine,Cial\u00ees,Dapoxeti\u0274e,Lev\u0209tra,Dapox\u04d7tine" +
                ",Viag\u027da,V1agra,Vi^gra,V1^gr^,Viril\u00eety p\u0209lls,Fem\u0251le \u2185ialis,ere\u010dtion,Uroxatral,Clomid,Vi\u0201gra,180 p\u026alls," +
                "120 p\u026alls,60 p\u026alls,180 pills,120 pills,60 pills,F\u0275mal\u0115 \u0108ialis,10m\u01f5,180 p\u012flls,120 p\u0268lls,50m\u01f5 270 \u1d18ills,40\u1e41g + 60 \u1e43g,20m\u01f5," +
                "\u04aaialis 2.5m\u011d 270 p\u020blls,Ciali\u1e69,He\ua7a7bal V\u1fd1agra,Viagr\u01ce 130m\u01f5 120 \u13e2ills,Viagr\u01ce 130m\u01f5 120 \u13e2ills," +
                "F\u212ema\u1d0ce \u2185ialis Soft 10\u1e41g,Vi\u04d1gra 120\u1e41g 90 \u0440ill,Viagr\u1f00 with Duloxetine 100m\u011f,Proscar 5m\u0123 180 \u0440ills,Ciali\u1e63 Soft 40m\u011f 180 pi\u1d0c\u1d0cs,\u1e1eem\u0227le C\u1f30alis Soft 10\u043cg 120 p\u1fd1lls," +
                "Fincar Brand 5m\u01f5 180 pi\u029f\u029fs,Via\u01e5ra with Fluoxetine,V\u1fd0agra with D\u1f00poxetine 50\u043cg,Viagr\u0227 with Dapoxet\u1f30ne 100m\u011f,Viagr\u1f00 Soft 50m\u01e7 240 p\u0269lls,\u1e36evitra 10m\u0121 30 \u13e2ill,Fem\u0203le Cial\u0209s Soft 10\u1e43g 90 p\u1fd1lls," +
                "Fe\u1e3fale Cial\u0129s Soft 10\u043cg 90 p\u03aflls,Viag\u0159a 200m\u01f5 60 pi\u029f\u029fs,Cial\u1f76s with Dapoxeti\u0274e 20m\u1e21,\ua748evitra 10\u043cg 90 p\u012flls,Tadapox Brand 20m\u0261," +
                "Fe\u1d0dale Via\u01f5ra 100m\u011d 30 p\u03aflls,Ci\u0251lis Soft 40m\u01e5 60 \u01bfills,Sildigra 100m\u0123,Sildalis Brand 100m\u0121" +
                ",Xarelto,rivaroxaban,Opdivo,nivolumab,Eylea,aflibercept,Avastin,bevacizumab,Herceptitrastuzumab," +
                "Enbrel,etanercept,Keytruda,pembrolizumab,Revlimid,lenalidomide,Eliquis,apixaban, Humira,adalimumab"

        /**
         * Names and handles. Lowercasing both the keywords at build time and the scanned text
         * makes matching case-insensitive. This list is checked second, after the scam list, and
         * counts toward score code 12.
         */
        private val performerNamesText =
            "Zilv Gudel,William Seed,Austin Wolf,Joey Mills,Rocco Steele,Armond Rizzo,Diego Sans,Colby Keller,Johnny Rapid,Rafael Alencar," +
                    "Stormy Daniels,Lana Rhoades,Miah Kalifa,Rikey Reid,Abella danger,Brandi love,Jordi El Nino Polla,Mia Malkova,Kim Kardashian,Nicole Aniston," +
                    "Adriana Chechik,Lisa Ann,Angela White,Alexis Texas,Lena Paul,Lela Star,Leolulu,Dillon Harper,Ava Adams,Elsa Jean,Kimmy Granger,JordiEl Nino" +
                    " Polla,Alex Adams,Owen Gray,Johnny Sins,James Deen,Mark Rockwell" +
                    ",Rocco Siffredi,Ricky Johson,Manuel Ferrara,Mandingo,Anotonio Mallorca,Juan El Caballo Loco,Nacho Vidal,Bruce Venture,Little" +
                    "Reislin,Solazola,NoFaceGirl,Kinkycouple111misslexa,BehindTheMaskk,Eva Elfie,Tinna_Angel,BEDGASM,TheMagicMuffin,LuxuryGirl,ComerZZ,Amadani,Mini_Diva,MihaNika69,NotSoAmateur,yinyleon" +
                    ",Mia Queen,marcelinabadir,Asa Akira,oriah Mills,Madison Ivy,Dillion Harper,August Ames,Jordi El Nino Polla,Kiara Mia,Alexis Texas,Lisa Ann,Abella Danger,Nicole Aniston,Lena Paul,Adriana Chechik," +
                    "Brandi Love,Mia Malkova,Riley Reid,Mia Khalifa,Kimmy Granger,Lana Rhoades"

        /**
         * Each trie is built once from its list by ensureTries and reused for every score call
         * until reloadFilters replaces the whole classifier.
         */
        private var scamTrie : Trie? = null
        private var adultTrie : Trie? = null
        private var drugTrie: Trie? = null

        private var performerTrie : Trie? = null

        /**
         * Returns how many keyword hits the trie reports in the lowercased text. Every hit counts,
         * so a phrase appearing twice adds 2. With the builder's default settings, overlapping
         * keywords can each report a hit.
         */
        private fun countMatches(trie: Trie, itemValue: String): Int {
            var count = 0
            // Lowercased with the same default locale buildTrie uses for the keywords, so case
            // differences between text and list do not block a match.
            val itemLower = itemValue.lowercase(Locale.getDefault())
            val foundPhrases = trie.parseText(itemLower)
            // Every hit is logged with the same marketing-phrase message, whichever of the four
            // lists the trie was built from.
            if(!foundPhrases.isEmpty()) {
                for(f in foundPhrases) {
                    // TAG resolves to the companion's value, visible here because this class is
                    // nested inside SpamManager.
                    Logger.info(TAG, "Found marketing phrase: ${f.keyword}")
                }
                count += foundPhrases.size
            }
            // Zero when the trie reports no hit.
            return count
        }

        /**
         * Returns 10, 12, 11 or 13 for the first list at which the running match total reaches the
         * sensitivity, checking the scam, performer, adult and drug lists in that order. It
         * returns 0 if the total over all four stays below it. Because the total is cumulative,
         * the code names the list that tipped the count, not the list with the most hits. With
         * sensitivity 3, one scam hit and two performer hits give 1 after the scam check and 3
         * after the performer check, so the result is 12.
         */
        fun score(text: String) : Int {
            //calculate spam score
            val spamSensitivity = PreferenceManager.getDefaultSharedPreferences(context).getInt("spam_spam_sensitivity", 1)
            // Hits from this list alone that reach the threshold return before the other tries are
            // scanned.
            var count = countMatches(scamTrie!!, text)
            if(count >= spamSensitivity) {
                // scam / marketing phrases
                return 10
            }
            // Adds to the count rather than replacing it, so scam hits below the threshold still
            // count toward this check.
            count += countMatches(performerTrie!!, text)
            if(count >= spamSensitivity) {
                // performer names
                return 12
            }
            // With the default sensitivity of 1, this check is reached only when neither the scam
            // nor the performer list matched.
            count += countMatches(adultTrie!!, text)
            if(count >= spamSensitivity) {
                // adult keywords
                return 11
            }
            // Last check: by now the count is the sum of hits over all four lists.
            count += countMatches(drugTrie!!, text)
            if(count >= spamSensitivity) {
                // drug keywords
                return 13
            }

            // Reached only when the summed hits stay below the sensitivity; with the default of 1
            // this means no list matched at all.
            return 0
        }

        /**
         * Builds only the tries that are still null, so a second call on the same classifier does
         * no work. The build order does not affect score, which fixes its own checking order.
         */
        fun ensureTries() {
            if(scamTrie == null) {
                // Built from constant text, so every classifier instance gets identical tries.
                scamTrie = buildTrie(scamPhrasesText)
            }

            if(performerTrie == null) {
                performerTrie = buildTrie(performerNamesText)
            }

            if(adultTrie == null) {
                adultTrie = buildTrie(adultKeywordsText)
            }

            if(drugTrie == null) {
                drugTrie = buildTrie(drugKeywordsText)
            }
        }

        /**
         * Splits on commas, lowercases each entry with the default locale and adds it as a
         * keyword, with no trimming or deduplication. Example: "Act Now, Free gift" yields "act
         * now" and " free gift". The second keyword keeps its leading space, so it matches only
         * where a space comes before free.
         */
        fun buildTrie(data: String) : Trie {
            val builder = Trie.builder()
            // toTypedArray only converts the split list to an array; the loop below walks every
            // entry in order.
            val split = data.split(",").toTypedArray()
            for(s in split) {
                // The same default locale as in countMatches, so entries with locale-sensitive
                // letters line up with the lowercased text.
                builder.addKeywords(s.lowercase(Locale.getDefault()))
            }

            // The finished trie is what score scans; the builder is not kept.
            return builder.build()
        }
    }

    /**
     * Scores text with the trained statistical model, not the keyword lists, and returns whatever
     * trainer.score produces. Any exception from scoring is printed and reported as 0.0, so a
     * failure looks the same as a score of zero. Nothing here triggers a reload, so the trainer is
     * used in its current state.
     */
    fun computeScore(text: String?): Double {
        // Created outside the try, so the finally block always has a reader to close.
        val r = StringReader(text)
        return try {
            trainer.score(r)
        } catch (e: Exception) {
            e.printStackTrace()
             // Fallback value for any scoring exception.
             0.0
        } finally {
            // The reader is closed on both the success and the failure path; a close failure is
            // only printed and does not change the returned value.
            try {r.close()} catch (e: IOException) {e.printStackTrace()}
        }
    }

    /**
     * Keyword-based classification. On first use it runs a full reload, then returns the
     * classifier's code: 0, 10, 11, 12 or 13. It returns null only when that reload threw before
     * the classifier was assigned, because reloadFilters swallows its own exceptions.
     */
    fun classifyEmail(email: String) : Int? {
        // The first call pays for retraining from the whole notification table, not just for
        // building the tries.
        if(classifier == null) {
            reloadFilters()
        }
        // The ?. call yields null instead of throwing when the reload left the classifier unset.
        return classifier?.score(email)
    }

    /**
     * Rebuilds both filters from scratch, and the order of steps matters. reset must come first so
     * old examples do not survive. The row count is taken from the same cursor used for training.
     * The trainer is saved before the classifier is replaced. Any exception stops the remaining
     * steps and is printed, leaving the trainer partly retrained and any previous classifier in
     * place.
     */
    fun reloadFilters() {
        var cursor: Cursor? = null
        try {
            // Clears earlier training so the steps below define the whole model.
            trainer.reset()
            // Baked passages go in before any user-labelled row.
            trainBakedSpam()
            // Queries every column of every notification row. If the result is null, countSpamRows
            // runs and closes a query of its own, but trainHamMessages then throws at its !!,
            // ending the reload before save.
            cursor = context.contentResolver.query(
                    AlertDatabase.notificationTableUri,
                    null, null, null, null
            )
            // Stores the count of the rows about to be trained on, so refreshSpamCount compares
            // future counts against exactly this training set.
            spamCount = countSpamRows(cursor)

            // Ham before spam. Each helper rewinds first, so this one cursor can be walked three
            // times in a row.
            trainHamMessages(cursor)
            trainSpamMessages(cursor)

            // Saving happens only after both training passes finish; an exception in either one
            // skips it.
            trainer.save()
            // A new classifier on every reload; its tries come from constant text, so they are
            // rebuilt the same each time.
            classifier = KeywordClassifier()
            // The !! cannot fail here, since the classifier was assigned on the line before.
            classifier!!.ensureTries()
        } catch (e: Exception) {
            // Swallowed: callers can tell a failed reload only by the classifier staying null or
            // unchanged.
            e.printStackTrace()
        } finally {
            // Closes the shared cursor whether training succeeded or not; the helpers never close
            // it themselves.
            if(cursor != null) {
                cursor.close()
            }
        }
    }

    /**
     * Counts rows whose spam_status is 4 or 8, that is, rows labelled either ham or spam. Given a
     * cursor, it walks that cursor and leaves it open for the caller. Given null, it runs its own
     * query and closes that cursor before returning. A null or empty query result gives 0.
     */
    private fun countSpamRows(mcursor: Cursor?) : Int {
        var cursor = mcursor
        // Ownership is decided before the query can replace cursor, so the finally block closes
        // only a cursor opened here.
        val owns = cursor == null

        if(cursor == null) {
            // Uses the six-argument query overload with a null cancellation signal; otherwise the
            // arguments match the query in reloadFilters, so both count over the same rows.
            cursor = context.contentResolver.query(
                AlertDatabase.notificationTableUri,
                null,
                null,
                null,
                null,
                null
            )
        }

        try {
            // Local count that shadows the field; only the callers update the field.
            var spamCount = 0
            // The null check covers a query that returned null; count 0 skips the walk.
            if (cursor != null && cursor.count > 0) {
                // Rewound because a cursor passed in may already be past its first row.
                cursor.moveToPosition(-1)
                while (cursor.moveToNext()) {
                    val status =
                        cursor.getInt(cursor.getColumnIndex("spam_status"))
                    // Example: rows with statuses 4, 8, 0 and 8 give 3.
                    if (status == 4 || status == 8) {
                        spamCount++
                    }
                }
            }
            // Returning from inside try still runs finally, so an owned cursor is closed after the
            // count is taken.
            return spamCount
        } finally {
            if(owns && cursor != null) {
                cursor.close()
            }
        }
    }

    /**
     * Passes the address, null included, unchanged to AlertDatabase.AccountAddressMatcher together
     * with this manager's context. Neither scorer in this class uses the result.
     */
    fun isWhitelisted(address: String?) : Boolean {
        return AlertDatabase.AccountAddressMatcher.isAccountAddress(context, address)
    }

    /**
     * Change check: it counts labelled rows with its own query and retrains only when the number
     * differs from the stored count. Only the count is compared, so moving a row from 4 to 8 or
     * back leaves the count the same and causes no reload.
     */
    fun refreshSpamCount() {
        // The null argument makes countSpamRows open and close its own cursor.
        val newSpamCount = countSpamRows(null)
        if(spamCount != newSpamCount) {
            //force filter reload
            reloadFilters()
            // Set after the reload, overwriting the count reloadFilters took from its own query.
            // Example: stored 5, fresh count 6, reload runs, field becomes 6. If the reload
            // failed, the new count is still stored, so the same count will not trigger another
            // reload.
            spamCount = newSpamCount
        }
    }
}
