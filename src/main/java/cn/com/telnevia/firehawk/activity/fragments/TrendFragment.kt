/*
 * Shows the trend layout: onCreateView inflates FragmentTrendBinding and returns its root, and
 * onViewCreated adds no setup beyond the base call.
 */
package cn.com.telnevia.firehawk.activity.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import app.chart.TemperatureLineChart
import cn.com.telnevia.firehawk.databinding.FragmentTrendBinding

class TrendFragment : Fragment() {
    private var _binding: FragmentTrendBinding? = null

    // This property is only valid between onCreateView and
    // onDestroyView.
    private val binding get() = _binding!!
    private var proSelect = 0 //指定需要显示的通道号
    private var isHistory = false //是否显示历史数据
    private var mpLineChart: TemperatureLineChart? = null //显示数据的容器
    /**
     * It starts as an empty array and is not replaced anywhere in this class.
     */
    private var allProTempData: Array<ArrayList<Double>> = arrayOf() //当前通道的历史数据
    private var deviceCount = 1 //当前设备的通道数

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        _binding = FragmentTrendBinding.inflate(inflater, container, false)
        return binding.root

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
    }
}
