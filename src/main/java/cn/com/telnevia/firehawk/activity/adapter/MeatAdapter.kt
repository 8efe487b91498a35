/*
 * Shows a fixed list of meats as RecyclerView rows, each with an icon, a name, a doneness label
 * and a suggested temperature, all read from SettingDataUtil.getSetting(). Row n shows meat number
 * n + 1, so entry 0 of the setting lists is never shown. Meats 1, 5, 6 and 9 each keep a doneness
 * index in this adapter, seeded from the settings and changed through updateRareIndex, while
 * currentMeat marks the checked row. Taps go out through MeatRareSelectListener, and every change
 * redraws all rows with notifyDataSetChanged.
 */
package cn.com.telnevia.firehawk.activity.adapter

import android.graphics.BitmapFactory
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import cn.com.telnevia.firehawk.R
import cn.com.telnevia.firehawk.activity.MainActivity
import cn.com.telnevia.firehawk.data.SettingDataUtil
import cn.com.telnevia.firehawk.databinding.MeatItemBinding
import cn.com.telnevia.firehawk.myutils.ImageStore
import cn.com.telnevia.firehawk.myutils.TempConverter
import listener.MeatRareSelectListener

class MeatAdapter(
    private val mainActivity: MainActivity,
    meatSelect: Int,
    selectRareIndex: Int,
    private val rareSelectListener: MeatRareSelectListener
) : RecyclerView.Adapter<MeatAdapter.ViewHolder>() {
    /**
     * Shallow copies of the setting lists: meatNames sets the row count and meatTemps feeds the
     * temperature text, while names and icons are read from the setting at bind time.
     */
    private val meatNames: ArrayList<String>
    private val meatTemps: ArrayList<String>
    /**
     * Doneness indexes for meats 1, 9, 5 and 6; initRareIndex in init overwrites these starting
     * values.
     */
    private var meatRareIndex1: Int = 2
    private var meatRareIndex9: Int = 2
    private var meatRareIndex5: Int = 2
    private var meatRareIndex6: Int = 1
    /**
     * One-based meat number of the checked row; 0 checks none.
     */
    private var currentMeat: Int

    init {
        meatNames = SettingDataUtil.getSetting().meatNames.clone() as ArrayList<String>
        meatTemps = SettingDataUtil.getSetting().meatTemps.clone() as ArrayList<String>
        initRareIndex();
        currentMeat = meatSelect;
        // A negative doneness index is clamped to 0 and stored only for meats 1, 9, 5 and 6; any
        // other meat number stores nothing.
        val currentRare = if (selectRareIndex < 0) 0 else selectRareIndex;
        when (currentMeat) {
            1 -> meatRareIndex1 = currentRare
            9 -> meatRareIndex9 = currentRare
            5 -> meatRareIndex5 = currentRare
            6 -> meatRareIndex6 = currentRare
            else -> {}
        }
    }

    // 可选择熟度的肉类
    private val meatsWithDoneness: Array<Int> = arrayOf(1, 5, 6, 9);

    /**
     * Maps meatRanges by slot: 0 to meat 1, 1 to meat 5, 2 to meat 6 and 3 to meat 9.
     */
    private fun initRareIndex() {
        val setting = SettingDataUtil.getSetting()
        meatRareIndex1 = setting.meatRanges[0]
        meatRareIndex5 = setting.meatRanges[1]
        meatRareIndex6 = setting.meatRanges[2]
        meatRareIndex9 = setting.meatRanges[3]
    }

    /**
     * Stores the clamped index for a doneness meat, then checks meatIndex even when that meat has
     * no doneness, and redraws every row.
     */
    fun updateRareIndex(meatIndex: Int, rareIndex: Int) {
        val currentRare = if (rareIndex < 0) 0 else rareIndex
        when (meatIndex) {
            1 -> meatRareIndex1 = currentRare
            9 -> meatRareIndex9 = currentRare
            5 -> meatRareIndex5 = currentRare
            6 -> meatRareIndex6 = currentRare
            else -> {}
        }
        currentMeat = meatIndex;
        notifyDataSetChanged()
    }

    /**
     * Zero matches no row, since rows are numbered from 1.
     */
    fun clearCurrentMeat() {
        currentMeat = 0;
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Row 0 is meat 1, and getItemCount subtracts one to match.
        val currentPosition: Int = position + 1;
        val setting = SettingDataUtil.getSetting()
        val resId: Int = if (currentMeat == currentPosition) R.mipmap.m_check else R.mipmap.m_uncheck;
        holder.binding.ivCheck.setBackgroundResource(resId);
        val drawables: MutableList<Drawable> = setting.meatIcons
        // 更新默认选中的image
        val defaultDrawable: Drawable = if (currentPosition < 10) drawables[currentPosition]
        else drawables[10]
        holder.binding.ivMeat.setImageDrawable(defaultDrawable)
        // 设置自定义的肉类图片
        if (currentPosition < 10) {
            holder.binding.ivMeat.setImageDrawable(drawables[currentPosition]);
        } else {
            // From meat 10 on, rows use a cropped photo named from the row; for example, position
            // 9 (meat 10) looks up "meat1". Without a photo the meat9 mipmap is shown, and if
            // decoding throws, the drawables[10] icon set above stays.
            val image = "meat" + (position - 8)
            val context = holder.binding.root.context;
            val uri = ImageStore.getCroppedPhotoUri(context, image);
            if (uri != null) {
                // 将Url转成Bitmap
                try {
                    val bitmap =
                        mainActivity.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
                    holder.binding.ivMeat.setImageBitmap(bitmap)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            } else {
                // 使用默认的图片作为显示
                holder.binding.ivMeat.setImageResource(R.mipmap.meat9)
            }
        }
        val meatNamesFromSetting: MutableList<String> = setting.meatNames
        val meatName = meatNamesFromSetting[currentPosition];
        holder.binding.tvMeatName.text = meatName

        // 设置熟度、建议温度范围
        val rareNames = setting.donenessNames
        var rareName = ""
        when (currentPosition) {
            1 -> {
                rareName = rareNames[meatRareIndex1]
            }

            9 -> {
                rareName = rareNames[meatRareIndex9]
            }

            5 -> {
                rareName = rareNames[meatRareIndex5]
            }

            6 -> {
                // Meat 6 reads its name two entries further into donenessNames than its index, so
                // index 1 shows donenessNames[3], while its temperature below uses the plain
                // index.
                rareName = rareNames[meatRareIndex6 + 2]
            }
            else -> {}
        }
        // Each meatTemps entry is "_"-separated: doneness meats take the segment at their index,
        // and other meats keep the whole entry.
        var tempRange = meatTemps[currentPosition]
        when (currentPosition) {
            1 -> {
                tempRange = meatTemps[currentPosition].split("_")[meatRareIndex1]
            }

            9 -> {
                tempRange = meatTemps[currentPosition].split("_")[meatRareIndex9]
            }

            5 -> {
                tempRange = meatTemps[currentPosition].split("_")[meatRareIndex5]
            }

            6 -> {
                tempRange = meatTemps[currentPosition].split("_")[meatRareIndex6]
            }
            else -> {}
        }

        // 是否是一个值还是一个范围值
        tempRange = if (tempRange.split("_").size < 2) {
            TempConverter.formatTemp(
                tempRange.toDouble(),
                setting.isCelsius
            )
        } else {
            // A two-part entry such as "63_68" becomes formatTemp(63.0) + " ~ " +
            // formatTemp(68.0).
            val fromTemp = tempRange.split("_")[0].toDouble()
            val toTemp = tempRange.split("_")[1].toDouble()
            TempConverter.formatTemp(fromTemp, setting.isCelsius) +
                    " ~ " + TempConverter.formatTemp(toTemp, setting.isCelsius)
        }
        rareName += " $tempRange"
        holder.binding.tvMeatRare.text = rareName
        // 设置更多按钮的显示
        if (currentPosition == meatNames.size - 1) {
            // currentPosition equals meatNames.size - 1 only on the last row, which alone gets the
            // more button; other rows hide it because views are recycled.
            holder.binding.ivMore.visibility = VISIBLE
            holder.binding.ivMore.setOnClickListener {
                rareSelectListener.meatRareSelect(
                    currentPosition,
                    false,
                    true
                )
            }
        } else {
            holder.binding.ivMore.visibility = GONE
        }
        // The arrow shows only for meats 1, 5, 6 and 9, the same set whose doneness area reacts to
        // taps.
        holder.binding.ivRareArrow.visibility =
            if (currentPosition in meatsWithDoneness) VISIBLE else GONE
        holder.binding.llMeat.setOnClickListener {
            // Uses the position captured at bind time, reports the meat with both flags false and
            // redraws so the check mark moves.
            currentMeat = position + 1;
            rareSelectListener.meatRareSelect(position + 1, false, false)
            notifyDataSetChanged();
        }
        holder.binding.llRare.setOnClickListener {
            // Only doneness meats report a tap here, with true as the second argument.
            if (currentPosition in meatsWithDoneness) {
                rareSelectListener.meatRareSelect(
                    position + 1,
                    true, false
                )
            }
        }
    }

    override fun getItemCount(): Int {
        return meatNames.size - 1
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val binding = MeatItemBinding.inflate(
            LayoutInflater.from(parent.context), parent, false
        )
        return ViewHolder(binding)
    }

    inner class ViewHolder(val binding: MeatItemBinding) : RecyclerView.ViewHolder(binding.root)
}
